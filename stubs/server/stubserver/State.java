/* Stand-in backend (not the real service): everything the server keeps, saved as state.json. */
package stubserver;

import java.util.*;

class State {
    int seq = 10000;
    String recycleFolder;          // AppState.recycleFolderPath：每个用户根目录下的回收站
    long defaultDiskSize;
    String agreement;
    List<User> users = new ArrayList<>();
    Map<String, Token> tokens = new HashMap<>();
    Map<String, Sms> sms = new HashMap<>();
    List<Entry> follows = new ArrayList<>();
    List<Share> shares = new ArrayList<>();
    List<Link> links = new ArrayList<>();
    List<Work> works = new ArrayList<>();
    List<Fav> favorites = new ArrayList<>();
    List<Msg> messages = new ArrayList<>();
    List<KV> msgTypes = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    List<Param> params = new ArrayList<>();
    Version version;
    List<Scan> scans = new ArrayList<>();

    String next() { return String.valueOf(++seq); }

    static class Token { String UserId; long Expires; }
    static class Sms { String code; int type; long time; }
    /** 关注列表的一项：关注的用户（Id = 该用户的 Id）或分组（GroupFlag，Id 以 g 开头） */
    static class Entry { String Owner, Id, UserID, ParentID = "", Name; boolean GroupFlag; }
    /** 共享：Users 为空时所有人可见，否则为可见的关注项/分组 Id */
    static class Share { String Owner, Path, ShareTime, Author, Summary, Remark; List<String> Users = new ArrayList<>(); }
    static class Link { String LinkId, Owner, LinkTitle, CreateTime; List<String> Files = new ArrayList<>(); }
    static class Work {
        String Id, UserId, Title, TwoTitle, CreateTime, UpdateTime, CoverImg, ConTypeList, WebCode, Content;
        int SendStatus, ShareType, AdmireNum, TreadNum, PopNum, BrowsNum, CommentNum, SignalrNum;
        boolean IsShare;
    }
    static class Fav { String UserId, WebId; }
    /** 反馈消息：GroupId 为提问用户；Flay 1 为回复 */
    static class Msg { String Id, SendUserId, SendText, SendImage, AnswerId, GroupId, CreateTime; int MessageType, Flay; }
    static class KV { String Id, KeyName; }
    static class Notice { String Id, SendUserId, ReceiveUserId, NoticeTitle, SendText, CreateTime; int Status; }
    static class Param { String Id, Param1, Param2, Param3, Param4, Param5; }
    static class Version { String Id, UpdateTitle, UpdateDetail, CreateTime, AppFile; int AppType, AppCode, IsUpdate, Status; }
    static class Scan { String id, UserId, sendUrl, time; int cmdType; }
}

class User {
    String Id, Name, Password, MyName, Sex, MySign, SysDepartmentId, HDpic, CreateTime;
    long DiskSize;
}
