/*
 * Holds the table of server endpoint URLs plus the blocking POST helpers that call them: JSON
 * bodies, multipart uploads with or without progress reporting, a raw response stream, and a file
 * download that reports progress through an Android Handler. Each helper builds a fresh
 * DefaultHttpClient with 30-second connect and read timeouts and can add a Bearer header from
 * AppState.userSession. Any status other than 200 is treated as failure. Checked exceptions are
 * rethrown unchanged through rethrow. The URL helpers at the end put an escaped JSON object into a
 * URL-encoded query value.
 */
package com.app.share;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 所有网络请求的类 使用http的post方式连接，请求数据为json格式字符串，返回值也为json格式，也有文件流格式
 */

public class HttpApi {
    /**
     * The URL fields below are concatenated once, during static initialization and in textual
     * order. Assigning host, cloudHost or apiHost later therefore does not change baseUrl or any
     * endpoint built from it.
     */
    public static String host = "api.cloudshare.example";
    public static String cloudHost = host;
    public static String apiHost = host;

    //协议+host
    public static String baseUrl = "https://"+host+"/";
    /**
     * Account, friend, share, link, message and web-text endpoints are built on userBaseUrl, and
     * file and browse endpoints on fileBaseUrl. Both resolve to the same host because apiHost and
     * cloudHost copy host.
     */
    public static String userBaseUrl = "https://"+apiHost+"/";
    public static String fileBaseUrl = "https://"+cloudHost+"/";
    //.aspx文件的后缀
    public static String pageSuffix = ".aspx";

    //外部plat模块的接口，包括注册、取文件服务器Token、短信校验
    public static String registerUrl = baseUrl + "SysPerson/myRegist" + pageSuffix;                 //注册
    public static String authTokenUrl = baseUrl + "TokenAuth/getAuthToken" + pageSuffix;            //文件服务器Token
    public static String smsUrl = userBaseUrl + "TokenAuth/getMySms" + pageSuffix;                 //校验码
    public static String changePasswordUrl = userBaseUrl + "SysPerson/changePassword" + pageSuffix; //修改密码
    public static String newPasswordUrl = userBaseUrl + "SysPerson/getNewPassword" + pageSuffix;        //新密码

    //用户信息接口
    public static String userInfoUrl = userBaseUrl + "SysPerson/getUserInfo" + pageSuffix;                  //取用户信息
    public static String updateUserInfoUrl = userBaseUrl + "SysPerson/updateUserInfo" + pageSuffix;         //修改用户信息
    public static String newVersionUrl = userBaseUrl + "SysPerson/getNewVersion" + pageSuffix;              //取是否有新版本
    public static String popUsersUrl = userBaseUrl + "SysPerson/getPopUsers" + pageSuffix;                  //推荐用户
    public static String dataChangeUrl = userBaseUrl + "SysPerson/getDataChange" + pageSuffix;              //文件变更数据
    //文件接口
    public static String folderFilesUrl = fileBaseUrl + "Selffile/getFolderFiles" + pageSuffix;             //取文件夹中的文件列表
    public static String deleteFilesUrl = fileBaseUrl + "Selffile/deleteFiles" + pageSuffix;               //删除文件
    public static String moveFilesUrl = fileBaseUrl + "Selffile/moveFiles" + pageSuffix;                   //移动文件
    public static String renameFileUrl = fileBaseUrl + "Selffile/reNameFile" + pageSuffix;                 //重命名文件
    public static String folderSizeUrl = fileBaseUrl + "Selffile/getFolderSize" + pageSuffix;              //取文件夹大小
    public static String newFolderUrl = fileBaseUrl + "Selffile/newFolder" + pageSuffix;                   //新建文件夹
    public static String cloudSizeUrl = fileBaseUrl + "Selffile/getCloudSize" + pageSuffix;                 //取云存储使用量
    public static String cloudTypeFileUrl = fileBaseUrl + "Selffile/getCloudTypeFile" + pageSuffix;         //取云存储分类数据
    public static String uploadFileUrl = fileBaseUrl + "Selffile/upLoadFile" + pageSuffix;                  //上传文件
    public static String downloadFileUrl = fileBaseUrl + "Selffile/downLoadFile" + pageSuffix;              //下载文件
    //好友接口
    public static String folderUsersUrl = userBaseUrl + "SelfFollowUser/getFolderUsers" + pageSuffix;       //取好友列表
    public static String deleteUserOrGroupUrl = userBaseUrl + "SelfFollowUser/deleteUserOrGroup" + pageSuffix; //删除好友
    public static String searchUsersUrl = userBaseUrl + "SelfFollowUser/searchUsers" + pageSuffix;          //搜索匹配好友
    public static String newFollowUserUrl = userBaseUrl + "SelfFollowUser/newFollowUser" + pageSuffix;      //加好友
    public static String newUserGroupFolderUrl = userBaseUrl + "SelfFollowUser/newUserGroupFolder" + pageSuffix; //新建分组
    public static String moveFollowUsersUrl = userBaseUrl + "SelfFollowUser/moveFollowUsers" + pageSuffix;   //移分组
    public static String renameUserOrGroupUrl = userBaseUrl + "SelfFollowUser/reNameUserOrGroup" + pageSuffix; //分组重命名
    //共享文件接口
    public static String setShareFileUrl = userBaseUrl + "ShareFile/setShareFile" + pageSuffix;             //设共享参数
    public static String userShareFilesUrl = userBaseUrl + "ShareFile/getUserShareFiles" + pageSuffix;      //取共享文件列表
    public static String shareFileUsersUrl = userBaseUrl + "ShareFile/getShareFileUsers" + pageSuffix;      //取共享文件协作用户列表
    public static String setShareFileUsersUrl = userBaseUrl + "ShareFile/setShareFileUsers" + pageSuffix;  //设协作用户
    //浏览文件
    public static String showImageUrl = fileBaseUrl + "Brows/showImage" + pageSuffix;                      //浏览图片
    public static String showVideoUrl = fileBaseUrl + "Brows/showVideo" + pageSuffix;                      //浏览视频
    public static String showSoundUrl = fileBaseUrl + "Brows/showSound" + pageSuffix;                      //浏览音频
    public static String loadFileUrl = fileBaseUrl + "Brows/loadFile" + pageSuffix;                        //浏览文档
    //外链接口
    public static String linkListUrl = userBaseUrl + "LinkFile/getLinkList" + pageSuffix;                  //外链列表
    public static String newLinkUrl = userBaseUrl + "LinkFile/newLink" + pageSuffix;                        //新建外链
    public static String deleteLinkUrl = userBaseUrl + "LinkFile/deleteLink" + pageSuffix;                  //删除外链
    //用户消息
    public static String userMessageUrl = userBaseUrl + "UserCenter/getUserMessage" + pageSuffix;            //取用户消息列表
    public static String addUserMessageUrl = userBaseUrl + "UserCenter/addUserMessage" + pageSuffix;        //发送用户消息
    public static String delUserMessageUrl = userBaseUrl + "UserCenter/delUserMessage" + pageSuffix;        //删除用户消息
    public static String userMessageTypeUrl = userBaseUrl + "UserCenter/getUserMessageType" + pageSuffix;    //消息类型数据

    //返回包含有效信息的Url（文件流）
    //取用户头像文件Url
    public static String headerFileUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=loadHeaderFile&param=";
    //APP的文件Url
    public static String appFileUrl = baseUrl + "BrowsFile" + pageSuffix + "?method=loadAppFile";
    //取文件Url
    public static String fileUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=loadFile&param=";
    //取共享文件Url
    public static String shareFileUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=loadShareFile";
    //取协作文件Url
    public static String linkFileUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=loadLinkFile";


    //通用接口
    public static String sysNoticeUrl = userBaseUrl + "UserCenter/getSysNotice" + pageSuffix;               //系统公告
    /**
     * A static page, so it carries no pageSuffix.
     */
    public static String agreementUrl = userBaseUrl + "AppAgreement.html";
    public static String sysParamUrl = baseUrl + "SysServices/getSysParam" + pageSuffix;                    //系统参数

    //缩略图
    public static String fileThumbUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=getFileThumb&param=";
    /**
     * Unlike fileThumbUrl, this one has no param= suffix.
     */
    public static String fileThumbBaseUrl = fileBaseUrl + "BrowsFile" + pageSuffix + "?method=getFileThumb";

    //扫码
    public static String scanLoginUrl = userBaseUrl + "ScanCode/scanLogin" + pageSuffix + "?method=scanLogin";
    public static String scanSendUrl = userBaseUrl + "ScanCode/scanSend" + pageSuffix + "?method=scanSend";

    //网页文本
    public static String webTxtImgPopListUrl = userBaseUrl + "WebTxtImg/WebTxtImgPopList" + pageSuffix;               //公众号列表
    public static String followWebListUrl = userBaseUrl + "WebTxtImg/FollowWebList" + pageSuffix;               //已关注公众号列表
    public static String webTxtImgListUrl = userBaseUrl + "WebTxtImg/WebTxtImgList" + pageSuffix;               //以往消息列表
    public static String webTxtImgDelUrl = userBaseUrl + "WebTxtImg/WebTxtImgDel" + pageSuffix;               //删除消息
    public static String webTxtImgSendUrl = userBaseUrl + "WebTxtImg/WebTxtImgSend" + pageSuffix;               //与公众号互动
    public static String favoriteWebListUrl = userBaseUrl + "WebTxtImg/FavoriteWebList" + pageSuffix;               //列表
    public static String favoriteWebDelUrl = userBaseUrl + "WebTxtImg/FavoriteWebDel" + pageSuffix;               //删除
    /**
     * Ends with webid= so that an id can be appended directly.
     */
    public static String showPageUrl = userBaseUrl + "WebTxtImg/ShowPage" + pageSuffix + "?webid=";

    //生成网页文本推送消息时，需要从服务器取一些初始数据，用的是下面链接
    public static String pageDataUrl = userBaseUrl + "WebTxtImg/PageData" + pageSuffix + "?method=GetStartData";
    //在线协作
    public static String templateUrl = userBaseUrl + "webcreate/template.html";
    public static String manufactureUrl = userBaseUrl + "webcreate/manufacture.html";
    //添加微文本图片聊天
    public static String webTxtImgChatUrl = userBaseUrl + "WebTxtImg/WebTxtImgChat" + pageSuffix;
    /**
     * HTTP的POST方式提交，提交参数的格式为json的字符串，包含令牌参数
     *
     * @return 如果请求失败，返回值为空Null
     * @throws Exception
     */
    public static String postJsonRefreshToken(boolean token,String strJson, String urlStr) {
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-Type", "application/json");
            if (token) {
                // The session token at userSession[1][1] is used unless it is empty, in which case
                // Param4 of the first system parameter entry is sent instead. When the token is
                // present and entries 0, 2 and 3 are all non-empty, entry 3 is read as a
                // "yyyy-MM-dd HH:mm:ss" time. Param4 then also replaces the token once the current
                // time has reached that time.
                String strToken = AppState.userSession[1][1];
                if (FileUtils2.isEmpty(AppState.userSession[1][1])) {
                    strToken = AppState.sysParams.data.get(0).Param4;
                } else if (!FileUtils2.isEmpty(AppState.userSession[0][1]) && !FileUtils2.isEmpty(AppState.userSession[2][1]) && !FileUtils2.isEmpty(AppState.userSession[3][1])) {
                    // 判断令牌的的刷新时间
                    Date now = new Date();
                    Date tokenTime = DateUtil.parseDateTime(AppState.userSession[3][1]);
                    // 刷新令牌
                    if (now.getTime() >= tokenTime.getTime()){
                        strToken = AppState.sysParams.data.get(0).Param4;
                    }
                }
                httpPost.addHeader("Authorization", "Bearer " + strToken);
            }
            // The body is encoded as UTF-8 whatever the platform default charset is.
            StringEntity input = new StringEntity(strJson, "UTF-8");
            httpPost.setEntity(input);
            // A new client per call means no connections or cookies carry over between requests.
            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            // Blocks until the response arrives or a timeout fires, so this must run off the
            // Android main thread.
            HttpResponse response = httpClient.execute(httpPost);

            String strBack = null;
            // Only status 200 yields a body. Any other status, including other 2xx codes, returns
            // null after logging.
            if (response.getStatusLine().getStatusCode() == 200) {
                strBack = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                Log.e("HttpPost", "HttpPost方式请求失败");
            }
            return strBack;
        } catch (Throwable throwable) {
            // rethrow always throws. The outer throw only tells the compiler that this path ends,
            // so IOException and other checked exceptions reach callers without being declared.
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }
    /**
     * HTTP的POST方式提交，提交参数的格式为json的字符串，包含令牌参数
     *
     * @return 如果请求失败，返回值为空Null
     * @throws Exception
     */
    public static String postJson(boolean token,String strJson, String urlStr) {
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setHeader("Content-Type", "application/json");
            if (token) {
                // Unlike postJsonRefreshToken, this sends the session token as it is, even when
                // empty, with no fallback to the system parameter.
                httpPost.addHeader("Authorization", "Bearer " + AppState.userSession[1][1]);
            }
            StringEntity input = new StringEntity(strJson, "UTF-8");
            httpPost.setEntity(input);
            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            String strBack = null;
            if (response.getStatusLine().getStatusCode() == 200) {
                strBack = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                Log.e("HttpPost", "HttpPost方式请求失败");
            }
            return strBack;
        } catch (Throwable throwable) {
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }

    /**
     * HTTP的POST方式提交，提交参数的格式为multipart格式文件参数，包含令牌参数，内部区别采用兼容的BROWSER_COMPATIBLE方式
     *
     * @param entity 请求参数实体
     * @return 如果请求失败，返回值为空Null
     * @throws Exception
     */

    //文件上传
    public static String postMultipart(boolean token,MultipartEntityBuilder entity, String urlStr){
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            if (token) {
                httpPost.addHeader("Authorization", "Bearer " + AppState.userSession[1][1]);
            }
            // These setters change the caller's builder, so a builder reused later keeps this
            // mode, charset and boundary.
            entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.setCharset(Consts.UTF_8);
            // A fresh random boundary is made for each request. The same string goes into the
            // Content-Type header below so that the header matches the body's part separators.
            String boundary = "----" + UUID.randomUUID().toString();
            entity.setBoundary(boundary);
            httpPost.setEntity(entity.build());
            httpPost.setHeader("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType() + "; boundary=" + boundary);

            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            String strBack = null;
            if (response.getStatusLine().getStatusCode() == 200) {
                strBack = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                Log.e("HttpPost", "HttpPost方式请求失败");
            }
            return strBack;
        } catch (Throwable throwable) {
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }

    /**
     * HTTP的POST方式提交，提交参数的格式为multipart格式文件参数，包含令牌参数，内部区别采用兼容的BROWSER_COMPATIBLE方式
     *
     * @param entity 请求参数实体
     * @return 如果请求失败，返回值为空Null
     * @throws Exception
     */

    //文件上传
    public static String postMultipartEntity(boolean token,ProgressMultipartEntity entity, String urlStr){
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            if (token) {
                httpPost.addHeader("Authorization", "Bearer " + AppState.userSession[1][1]);
            }
            httpPost.setEntity(entity);
            // The boundary comes from the entity itself, so the header matches what its writeTo
            // emits. The entity reports upload progress while HttpClient streams it during
            // execute.
            httpPost.setHeader("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType() + "; boundary=" + entity.getBoundary());

            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            String strBack = null;
            if (response.getStatusLine().getStatusCode() == 200) {
                strBack = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                Log.e("HttpPost", "HttpPost方式请求失败");
            }
            return strBack;
        } catch (Throwable throwable) {
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }
    /**
     * HTTP的POST方式提交，提交参数的格式为multipart格式文件参数，包含令牌参数，内部区别采用兼容的BROWSER_COMPATIBLE方式
     *
     * @param entity 请求参数实体
     * @return 如果请求失败，返回值为空Null
     * @throws Exception
     */

    public static InputStream openMultipartStream(boolean token,MultipartEntityBuilder entity, String urlStr){
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            if (token) {
                httpPost.addHeader("Authorization", "Bearer " + AppState.userSession[1][1]);
            }
            entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.setCharset(Consts.UTF_8);
            String boundary = "----" + UUID.randomUUID().toString();
            entity.setBoundary(boundary);
            httpPost.setEntity(entity.build());
            httpPost.setHeader("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType() + "; boundary=" + boundary);

            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            InputStream inputStream = null;
            if (response.getStatusLine().getStatusCode() == 200) {
                // The caller receives the live response stream and must close it to release the
                // connection. On any non-200 status the result is null.
                inputStream = response.getEntity().getContent();
            } else {
                Log.e("HttpPost", "HttpPost方式请求失败");
            }
            return inputStream;
        } catch (Throwable throwable) {
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }
    /**
     * 文件下载
     *
     * @param strJson 提交的JSON对象字符串
     * @param urlStr  提交的URL地址
     * @return 成功返回"100"，请求失败返回"101"
     * @throws Exception
     */
    public static String downloadFile(boolean token,String strJson, String urlStr, String strLocalFileName,Handler handler){
        try {
            HttpPost httpPost = new HttpPost(urlStr);
            // Sends the same kind of JSON request as postJson. It differs only in streaming the
            // response body to a local file.
            httpPost.setHeader("Content-Type", "application/json");
            if (token) {
                httpPost.addHeader("Authorization", "Bearer " + AppState.userSession[1][1]);
            }
            StringEntity input = new StringEntity(strJson, "UTF-8");
            httpPost.setEntity(input);
            HttpClient httpClient = new DefaultHttpClient();
            //连接超时30秒
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            //请求超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);

            // Returns "100" once the whole body is written to strLocalFileName and "101" for any
            // non-200 status. I/O errors propagate through rethrow instead of producing a code.
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                // Reads in 64 KB chunks. read returns -1 at end of stream, which ends the loop.
                byte[] b = new byte[1024 * 64];
                int intReaded;
                //服务器返回的内容总字节数
                long nSize = response.getEntity().getContentLength();
                // nData holds the bytes written so far in slot 0 and the expected total in slot 1.
                // For example, a 200 KB body needs at least four 64 KB reads, and a message
                // follows each one.
                long[] nData = new long[2];
                nData[0] = 0;
                nData[1] = nSize;

                //打开一个可读写的文件，清空原有内容
                RandomAccessFile file = new RandomAccessFile(strLocalFileName, "rw");
                try {
                    file.setLength(0);
                    while ((intReaded = inputStream.read(b)) > 0) {
                        file.write(b, 0, intReaded);
                        //已下载的字节数
                        nData[0] += intReaded;
                        if (handler != null) {
                            // Every message carries the same array object. A handler that reads it
                            // later sees the count at the moment it reads, not the count when the
                            // message was sent.
                            handler.sendMessage(handler.obtainMessage(200, nData));//发送消息 更新UI显示下载百分比
                        }
                    }
                } finally {
                    // Closing in finally releases the file and the network stream even when a read
                    // or write fails partway, which leaves a partial file on disk.
                    file.close();
                    inputStream.close();
                }
                return "100";
            }else {
                Log.e("HttpPost", "HttpPost方式请求失败");
                return "101";
            }
        } catch (Throwable throwable) {
            throw HttpApi.<RuntimeException>rethrow(throwable);
        }
    }

    //获取头像地址
    public static String getAvatarUrl() {
        // Needs AppState.currentUser to be set. Its Id and HDpic are passed on unchanged.
        return getHeaderFileUrl(AppState.currentUser.Id, AppState.currentUser.HDpic);
    }

    //取用户头像文件Url
    public static String getHeaderFileUrl(String userId, String filePath) {
        // A path starting with "https" is already a full URL and is returned as it is; anything
        // else is wrapped into the loadHeaderFile query. filePath must be non-null and at least
        // five characters long, since substring(0, 5) throws on shorter input.
        if (!(filePath.substring(0, 5).equals("https"))) {
            return headerFileUrl + encodeQueryParam("{\"userId\":\"" + escapeJson(userId) + "\",\"filePath\":\"" + escapeJson(filePath) + "\"}");
        } else {
            return filePath;
        }
    }

    //取文件Url
    public static String getFileUrl(String filePath) {
        // The token travels inside the query string as "Bearer_" plus the session token, so the
        // resulting link needs no Authorization header. For the file path a"b, the JSON value
        // becomes a\"b before the whole object is URL-encoded.
        String strParam = "Bearer_" + AppState.userSession[1][1];
        return fileUrl + encodeQueryParam("{\"Authorization\":\"" + escapeJson(strParam) + "\",\"FilePath\":\"" + escapeJson(filePath) + "\"}");
    }
    //生成文件路径的json参数
    public static String buildFileJson(String strFilePath) {
        // Not URL-encoded, unlike the URL builders around it.
        return "{\"FilePath\":\"" + escapeJson(strFilePath) + "\"}";
    }

    //取缩略图文件Url
    public static String getFileThumbUrl(String userId, String filePath) {
        return fileThumbUrl + encodeQueryParam("{\"userId\":\"" + escapeJson(userId) + "\",\"filePath\":\"" + escapeJson(filePath) + "\"}");
    }

    //转义JSON字符串值中的特殊字符
    private static String escapeJson(String value) {
        // Null becomes the four letters null, which end up inside the surrounding quotes as the
        // string "null", not as a JSON null.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    //对URL查询参数值进行编码
    private static String encodeQueryParam(String value) {
        try {
            // URLEncoder uses form encoding, so spaces become '+' and quotes, braces and colons
            // become percent escapes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw HttpApi.<RuntimeException>rethrow(e);
        }
    }

    //不声明受检异常，原样抛出捕获的异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call site, and the unchecked cast is erased at
        // runtime. The original throwable therefore propagates with its real type and stack trace.
        throw (T) throwable;
    }
}
