/*
 * Declares plain data holders in two groups, parameter types and result types, plus a few holders
 * for list state and transfer rows. Every class is a static nested class with public fields and no
 * methods, so values are set and read directly. Result carries errCode and errMsg, and each class
 * named with Result extends it to add a data field or other reply fields. Every nested class
 * except ListScroll and ListObject implements Serializable without declaring a serialVersionUID.
 * The default id therefore follows the class structure, so adding, removing or renaming a field
 * stops older serialized instances from being read.
 */
package com.app.share;

import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

public class DataBean {
	/**
	 * This is the base of every result type. Because it is Serializable, its two fields are
	 * written out along with each subclass's own fields, and code can read the status through a
	 * Result reference whatever the reply type.
	 */
	public static class Result implements Serializable//返回结果
	{
		public int errCode;
		public String errMsg;
	}

	public static class ParamInfo implements Serializable//选择参数信息
	{
		public String paramname;
		public int param1;
		public int param2;
		public int param3;
		public String name1;
		public String name2;
		public String name3;
		public int index;
		public boolean check;
	}
	/**
	 * It holds only two ints. It is not Serializable, so it cannot be passed as a Serializable
	 * extra in an Intent or Bundle.
	 */
	public static class ListScroll//列表滚动值
	{
		public int index;
		public int offset;
	}
	/**
	 * It holds Android view references, which are tied to a live Context. Unlike most classes here
	 * it is not Serializable, and an instance kept after its views are gone still keeps them in
	 * memory.
	 */
	public static class ListObject//列表数据
	{
		public CheckBox checkBox1;//文件选定
		public CheckBox checkBox2;//点赞选定
		public RelativeLayout redHint1;//新增加标记
		public RelativeLayout redHint2;
		public TextView userAdd1;//会员查找加号
		public TextView userAdd2;
	}
	/**
	 * filesize is long here, as in upFileParam, while LinkFileInfo keeps sizes in int.
	 */
	public static class FileInfo implements Serializable//文件数据
	{
		public String filepath;
		public String filename;
		/**
		 * filesizems is a String beside the numeric filesize. Nothing here keeps the two in step,
		 * so code that sets one must also set the other.
		 */
		public String filesizems;
		public String extername;
		public String createtime;
		public String modifytime;
		public long filesize;
		public long filecount;
		public boolean isdir;
		public boolean check;
	}
	/**
	 * It is reached through LoginResult.data. expiresIn is a String, so any time arithmetic on it
	 * needs parsing first.
	 */
	public static class Token implements Serializable
	{
		public String accessToken;//票据
		public String expiresIn;//时效
		public String dataAddress;//数据服务器
		public String fileAddress;//文档服务器
	}
	public static class LoginParam implements Serializable//用户登录
	{
		public int TerminalType;
		public String name; //用户账号
		public String password; //密码
		public int AppCode; //APP标识
	}
	public static class LoginResult extends Result implements Serializable//用户登录
	{
		/**
		 * It starts as null and stays null unless a reply fills it, even when errCode is set.
		 */
		public Token data;
	}
	/**
	 * It inherits TerminalType, name, password and AppCode from LoginParam, so a serialized
	 * instance carries all eight fields.
	 */
	public static class RegistParam extends LoginParam implements Serializable//用户注册
	{
		public String phone; //手机号
		public String checkNumber; //验证码
		public int type;
		public String myName;
	}
	public static class GetUserInfoResult extends Result implements Serializable//获取用户信息
	{
		public UserInfo data;
	}
	public static class UpdateUserHeaderParam implements Serializable//更新用户头像
	{
		public String HDpic;
	}
	public static class UpdateUserInfoParam implements Serializable//更新用户信息
	{
		public String MyName; //用户昵称
		public String Sex; //性别
		public String MySign; //个人签名
		public String SysDepartmentId;
	}
	public static class ChangePasswordParam implements Serializable//修改密码
	{
		public String oldPassword; //原密码
		public String newPassword; //新密码
	}
	/**
	 * It repeats TerminalType and name from LoginParam instead of extending it, so a change made
	 * to one class does not reach the other.
	 */
	public static class NewPasswordParam implements Serializable//重置密码
	{
		public int TerminalType; //操作类型
		public String name; //用户手机号
		public String newPassword; //新密码
        public String checkNumber; //验证码
	}
	public static class GetFolderFilesParam implements Serializable//获取文件夹
	{
		public String userId; //用户ID
		public String folder; //文件路径
		public String search; //搜索字段
		public String orderType; //排序字段及排序类型
		public boolean getFolder;
		public int order;
	}
	/**
	 * It is the element type of GetFolderFilesResult, DeleteFilesParam, MoveFilesParam and
	 * getCloudTypeFileResult, so changing a field here changes the serialized form of all four.
	 */
	public static class CloudFileInfo implements Serializable//云文件
	{
		public String Id; //文件ID
		public String fileName; //文件名称
		public String fileSizeMs;
		public long fileSize; //文件大小
		public String extenName; //文件扩展名
		public String createTime; //创建时间
		public String modifyTime; //修改时间
		public String filePath; //文件路径
		public long fileCount; //文件夹包含文件数
		public boolean isFolder; //true文件夹，false文件
		public boolean check; //选中标志
		public int type;
		public String ShareTime; //分享时间
		public String Summary; //摘要
		public String Remark; //备注
		public int ShareType; //分享方式
		public int PlayType; //播放类型
		public int OpenType; //打开方式
		public boolean IsShare;
		public String Authorization;
		public String Author;
		public String userId;
	}

	public static class GetFolderFilesResult extends Result implements Serializable//获取文件夹
	{
		public List<CloudFileInfo> data;
	}

	public static class DeleteFilesParam implements Serializable//删除文件夹
	{
		public List<CloudFileInfo> data;
	}

	/**
	 * It has the same list form as DeleteFilesParam and adds only destFolder.
	 */
	public static class MoveFilesParam implements Serializable//移动文件夹
	{
		public List<CloudFileInfo> data;
		public String destFolder; //目标文件夹
	}

	public static class ReNameFileParam implements Serializable//重命名
	{
		public String newName; //新文件名
		public String fileName; //原文件名
		public String filePath; //文件路径
		public boolean isFolder; //文件状态true文件夹false文件
	}

	public static class getFolderSizeResult extends Result implements Serializable//获取文件夹大小
	{
		/**
		 * The number sits one level down in data, and getFolderSize.Size is an int, so it is
		 * capped at 2,147,483,647.
		 */
		public getFolderSize data;
	}

	public static class getFolderSize implements Serializable//数据
	{
		public int Size;
	}

	public static class getCloudTypeFile implements Serializable//数据
	{
		public String UserId; //用户ID
		public int FileType; //文件类型
		public int SendStatus;
		public int CurPage; //当前页数
	}

	/**
	 * CurPage, MaxPage and Count are plain ints, and nothing here checks CurPage against MaxPage.
	 * The request side sends its page through getCloudTypeFile.CurPage.
	 */
	public static class getCloudTypeFileResult extends Result implements Serializable//数据
	{
		public List<CloudFileInfo> data;
		public int Count;
		public int CurPage; //当前页数
		public int MaxPage;
	}

	/**
	 * The three sizes are independent longs; nothing here requires UseSize plus FreeSize to equal
	 * DiskSize.
	 */
	public static class getCloudSizeResult extends Result implements Serializable//获取云盘大小
	{
		public long UseSize; //已用空间
		public long DiskSize; //总空间
		public long FreeSize; //剩余空间
	}

	/**
	 * Field names match the columns of the upfiles and downfiles tables, including the spelling
	 * sucess, which keeps the mapping one to one. fileSize and dataIndex are long, like the INTEGER
	 * columns, so sizes and download offsets past 2 GiB fit.
	 */
	public static class upFileParam implements Serializable//上传文件
	{
		public String id;//文件ID
		public String createTime;//创建时间
		public String filePath;//文件路径
		public String fileName;//文件名
		public String destPath;//目标路径
		/**
		 * fileSizeMs, extenName, errMsg, check and isNew have no column in the upfiles or
		 * downfiles tables.
		 */
		public String fileSizeMs;//字符文件大小
		public String extenName;//扩展名
		public long fileSize;//文件大小
		public long dataIndex;//当前文件数据索引
		/**
		 * unitSize and curDataSize are int while fileSize and dataIndex are long, so a single
		 * chunk length must stay within 2,147,483,647.
		 */
		public int unitSize;//文件数据长度
		public int curDataSize;//文件当前长度
		public int status;//状态
		public int sucess;//成功
		public String errMsg;//错误描述
		public boolean check;
		public boolean isNew;
	}

	public static class FriendInfo implements Serializable//用户信息
	{
		public String Id;
		public String UserID;
		public String ParentID;
		public boolean GroupFlag;
		public String GroupID;
		public int Count;
		public int WebNum;
		public String ImagePath;
		public String Name;
		public String Label;
		public String phone;
		public boolean check;
		public int type;
	}

	public static class GetFolderUsersParam implements Serializable//获取用户数据
	{
		public String orderType;
		public int groupFlag;
		public String followUserGroupID;
		public String search;
		public int order;
	}

	public static class GetFolderUsersResult extends Result implements Serializable//获取用户数据
	{
		public List<FriendInfo> data;
	}

	/**
	 * data is a list of the same type, so instances can nest to any depth, and serialization walks
	 * the whole nested tree.
	 */
	public static class FriendParam implements Serializable//获取好友总数参数
	{
		public String id;
		public String userGroupID;
		public String userName;
		public String userGroupName;
		public String followUserID;
		public String followUserGroupID;
		public String followUserName;
		public String parentID;
		public String name;
		public boolean isAdd; //是否可以添加
		public boolean groupFlag;
		public List<FriendParam> data;
	}

	public static class FriendParams implements Serializable//获取好友总数参数
	{
		/**
		 * It wraps a top-level list of FriendParam without the other fields of a single entry.
		 */
		public List<FriendParam> data;
	}

	public static class SearchUsersResult extends Result implements Serializable//查找用户返回对象
	{
		/**
		 * Each element is a UserInfo, the same type that GetUserInfoResult holds as a single
		 * value.
		 */
		public List<UserInfo> data;
	}

	public static class LinkInfo implements Serializable//链接信息
	{
		public String LinkId;
		public String FileId;
		public String LinkUrl;
		public String LinkType;
		public String LinkTitle;
		public String UserPassword;
		public String ExpiresTime;
		public String CreateTime;
		public String AuthorUserId;
		public int Count;
		public boolean check;
	}

	public static class NewLinkParams implements Serializable//新建链接参数
	{
		public String LinkTitle; //链接名称
		/**
		 * A title is paired with a list of LinkInfo, so several links can be described in one
		 * parameter.
		 */
		public List<LinkInfo> data;
	}

	public static class GetLinkListResult extends Result implements Serializable//获取链接列表
	{
		public List<LinkInfo> data;
	}

	public static class LinkFileInfo implements Serializable//快链接文件信息
	{
		public String linkId;
		public String fileId;
		public String fileName;
		/**
		 * int size, limited to 2,147,483,647.
		 */
		public int fileSize;
		public String extenName;
		public String createTime;
		public String filePath;
		public String userId;
		public String Id;
		public int OpenType;
		public int PlayType;
		public int type;
		public boolean isFolder;
	}

	public static class getLinkFilesResult extends Result implements Serializable//获取快链接文件列表
	{
		public String MyName;    //拥有者
		public String MySign;    //拥有者签名
		public String HDpic;    //拥有者头像
		public String LinkId;    //链接ID
		public String AuthorUserId;    //分享者
		public String Name;    //分享者姓名
		public String LinkTitle;    //链接标题
		public String CreateTime;    //创建时间
		/**
		 * The owner and link details sit directly on the result, and only the file list is nested
		 * in data.
		 */
		public List<LinkFileInfo> data;    //文件数据
	}

	public static class UserMsgInfo implements Serializable//用户消息
	{
		public String Id;
		public String SendUserId;
		public int MessageType;
		public String SendText;
		public String SendImage;
		public boolean ImageStatus;
		public String AnswerId;
		public String GroupId;
		public int Flay;
		public String CreateTime;
		public boolean check;
	}

	public static class GetUserMsgResult extends Result implements Serializable//获取用户消息
	{
		public List<UserMsgInfo> data;
	}

	public static class KeyValue implements Serializable//数据字典信息
	{
		public String Id;
		public String KeyName;
		public boolean check;
		public int index;
	}

	public static class KeyValueResult extends Result implements Serializable//数据
	{
		public List<KeyValue> data;
	}

	public static class NoticeInfo implements Serializable//通告信息
	{
		public String Id;
		public String SendUserId;
		public String ReceiveUserId;
		public int Status;
		public String NoticeTitle;
		public String SendText;
		public String CreateTime;
	}

	public static class GetSysNoticeResult extends Result implements Serializable//系统消息
	{
		public List<NoticeInfo> data;
	}

	/**
	 * Its fields sit directly on the result rather than under data, and AppSize is an int, limited
	 * to 2,147,483,647.
	 */
	public static class AppVersionResult extends Result implements Serializable//获取软件更新
	{
		public String Id;//ID
		public String UpdateTitle;//标题
		public String UpdateDetail;//简要说明
		public String CreateTime;//时间
		public String AppFile;//路径
		public int AppType;//客户端类型
		public int AppSize;//文件大小
		public int AppCode;//App系统
		public int IsUpdate;//是否更新
		public int Status;//状态
	}

	public static class SysParam implements Serializable//数据
	{
		public String Id;
		public String Param1;
		public String Param2;
		public String Param3;
		public String Param4;
		public String Param5;
	}

	public static class GetSysParamResult extends Result implements Serializable//系统参数
	{
		/**
		 * Each SysParam carries an Id and five String values, Param1 to Param5, with no typing
		 * beyond String.
		 */
		public List<SysParam> data;
	}

	public static class WebInfo implements Serializable//图文信息
	{
		public boolean check;
		public String Id;
		public String UserId;
		public String Title;
		public String TwoTitle;
		public int SendStatus;
		public int ShareType;
		public boolean IsShare;
		public String CreateTime;
		public String UpdateTime;
		public String Authorization;
		public String HDpic;
		public String CoverImg;
		public String ConTypeList;
		public String WebCode;//防篡改码
		public String UserName;
		public int AdmireNum;//赞
		public int TreadNum;//踩
		public int PopNum;//人气
		public int BrowsNum;//浏览数
		public int CommentNum;//评论数
		public int SignalrNum;//打赏
		public int IsFollow;//是否关注
	}

	/**
	 * It uses the same paging trio of CurPage, MaxPage and Count as getCloudTypeFileResult, with a
	 * list of WebInfo in data.
	 */
	public static class GetWebInfoResult extends Result implements Serializable//图文信息返回
	{
		public int SendStatus;//状态
		public int CurPage;//当前页码
		public int MaxPage;//最大页码
		public int Count;//数量
		public int PopNum;
		public List<WebInfo> data;
	}

	public static class MsgStrut implements Serializable//消息数据
	{
		public String MsgCode;//消息标识
		public String UserId;//操作用户
		public String UserName;//用户名
		public String ReceiveId;//接收用户ID
		public String ReceiveName;//接收用户名
		public String ServerTime;//时间
		public String CreateTime;//生成时间
		public String WebId;
		public String WebTitle;//图文标题
		public String CheckCode;//校验码
		public long TimeValue;//标记值
	}

	public static class CodeCommand implements Serializable//命令代码
	{
		public String id;
		public int cmdType;
	}

	/**
	 * It inherits id and cmdType from CodeCommand and adds sendUrl, so a CodeSend can be passed
	 * wherever a CodeCommand is expected.
	 */
	public static class CodeSend extends CodeCommand implements Serializable//发送数据
	{
		public String sendUrl;
	}

	public static class GetWebChatResult extends Result implements Serializable//最新图文返回
	{
		public String ServerTime;//服务器时间
		public String WebId;//最新ID图文ID
	}

	/**
	 * Each field is a separate int count; nothing here ties them together.
	 */
	public static class GetDataChangeResult extends Result implements Serializable//获取队列
	{
		public int WebData;//图文
		public int FriendData;//记录
		public int MsgData;//消息
		public int FollowNum;//关注数量
		public int FavoriteNum;//收藏数量
		public int WebCountNum;//统计数量
	}

	public static class CurUserInfo implements Serializable//当前用户数据
	{
		public String Id;//标记ID
		public String Token;
		public String ExpiresIn;//过期时间
		public String Name;
		public String Phone;
	}

	/**
	 * It is the data of GetUserInfoResult and the list element of SearchUsersResult. DiskSize is
	 * its only long field, and every other number is an int.
	 */
	public static class UserInfo implements Serializable//用户信息
	{
		public String Id;
		public String Name;
		public String Password;
		public String SurePassword;
		public String MyName;
		public String Sex;
		public String MySign;
		public String EmailAddress;
		public String MobilePhoneNumber;
		public String PhoneNumber;
		public String DeptList;
		public String SysDepartmentId;
		public String Position;
		public String Province;
		public String City;
		public String Village;
		public String Version;
		public String Address;
		public String Remark;
		public String HDpic;
		public String DiskServer;
		public String DiskPath;
		public String DiskUrl;
		public long DiskSize;
		public int State;
		public int LogonNum;
		public String ExpireTime;
		public String LogonTime;
		public String LogonIP;
		public String LastLogonTime;
		public String LastLogonIP;
		public String CreateTime;
		public String CreatePerson;
		public String UpdateTime;
		public String UpdatePerson;
		public String UserType;
		public String PageStyle;
	}
}
