/* Stand-in backend (not the real service): accounts, SMS codes, profile, version, system params,
 * notices, feedback messages, scan login/send and the agreement page. */
package stubserver;

import com.google.gson.JsonObject;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import static stubserver.StubServer.*;

class Accounts {
    static final long SMS_TTL = 10 * 60 * 1000;
    static final Random RND = new Random();

    static void add(final StubServer s) {
        s.json("TokenAuth/getAuthToken.aspx", q -> {
            User u = s.userByName(nz(q.s("name")));
            if (u == null || !u.Password.equals(dec(q.s("password"), false))) throw new Fail(BAD_LOGIN, "用户名或密码错误");
            return ok("data", s.issue(u));
        });
        s.json("TokenAuth/getMySms.aspx", q -> {
            String phone = dec(q.s("phone"), false);
            int type = q.i("type", 0);
            if (phone.length() < 11) throw new Fail(ERR, "手机号码不正确");
            boolean known = s.userByName(phone) != null;
            if (type == 0 && known) throw new Fail(TAKEN, "该手机号已注册");
            if (type == 1 && !known) throw new Fail(BAD_LOGIN, "该手机号未注册");
            State.Sms m = new State.Sms();
            m.code = String.format("%06d", RND.nextInt(1000000));
            m.type = type;
            m.time = System.currentTimeMillis();
            s.st.sms.put(phone, m);
            // "发送"短信：写日志
            System.out.println("[stub-sms] " + phone + " " + m.code);
            s.dir.mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(s.dir, "sms.log"), true), StandardCharsets.UTF_8)) {
                w.write(phone + " " + m.code + " " + type + " " + now() + "\n");
            }
            return ok();
        });
        s.json("SysPerson/myRegist.aspx", q -> {
            String name = nz(q.s("name")).trim(), pw = dec(q.s("password"), false);
            if (name.isEmpty() || pw.isEmpty()) throw new Fail(ERR, "注册信息不能为空");
            if (s.userByName(name) != null) throw new Fail(TAKEN, "用户名已存在");
            checkCode(s, nz(q.s("phone")), 0, q.s("checkNumber"));
            User u = new User();
            u.Id = s.st.next();
            u.Name = name;
            u.Password = pw;
            u.MyName = q.s("myName") == null ? name : q.s("myName");
            u.Sex = "";
            u.MySign = "";
            u.SysDepartmentId = "";
            u.HDpic = "/System/header.png";
            u.DiskSize = s.st.defaultDiskSize;
            u.CreateTime = now();
            s.st.users.add(u);
            s.makeHome(u);
            return ok();
        });
        s.json("SysPerson/getNewPassword.aspx", q -> {
            User u = s.userByName(nz(q.s("name")));
            if (u == null) throw new Fail(BAD_LOGIN, "用户不存在");
            String pw = dec(q.s("newPassword"), false);
            checkCode(s, u.Name, 1, q.s("checkNumber"));
            u.Password = pw;
            revoke(s, u);
            return ok();
        });
        s.json("SysPerson/changePassword.aspx", q -> {
            User u = s.need(q);
            if (!u.Password.equals(dec(q.s("oldPassword"), false))) throw new Fail(BAD_LOGIN, "原密码错误");
            u.Password = dec(q.s("newPassword"), false);
            revoke(s, u);
            return ok("data", s.issue(u));
        });
        s.json("SysPerson/getUserInfo.aspx", q -> ok("data", userInfo(s.need(q))));
        s.json("SysPerson/updateUserInfo.aspx", q -> {
            User u = s.need(q);
            if (q.j.has("HDpic")) {
                s.existing(u, q.s("HDpic"));
                u.HDpic = q.s("HDpic");
            }
            if (q.j.has("MyName")) u.MyName = q.s("MyName");
            if (q.j.has("Sex")) u.Sex = q.s("Sex");
            if (q.j.has("MySign")) u.MySign = q.s("MySign");
            if (q.j.has("SysDepartmentId")) u.SysDepartmentId = q.s("SysDepartmentId");
            return ok();
        });
        s.json("SysPerson/getNewVersion.aspx", q -> {
            State.Version v = s.st.version;
            if (v == null || v.AppType != q.i("AppType", 0)) throw new Fail(MISSING, "没有版本信息");
            JsonObject o = G.toJsonTree(v).getAsJsonObject();
            o.addProperty("errCode", OK);
            o.addProperty("errMsg", "成功");
            o.addProperty("AppSize", new File(s.dir, "app" + v.AppFile).length());
            return o;
        });
        s.json("SysPerson/getDataChange.aspx", q -> {
            User u = s.user(nz(q.s("UserId")));
            if (u == null) throw new Fail(MISSING, "用户不存在");
            int web = 0, friend = 0, msg = 0, follow = 0, fav = 0, works = 0;
            for (State.Work w : s.st.works)
                if (w.UserId.equals(u.Id)) { works++; web += w.AdmireNum + w.TreadNum + w.CommentNum + w.SignalrNum; }
            for (State.Entry e : s.st.follows)
                if (e.Owner.equals(u.Id) && !e.GroupFlag) { follow++; friend += Works.published(s, e.UserID); }
            for (State.Fav f : s.st.favorites) if (f.UserId.equals(u.Id)) fav++;
            msg = notices(s, u.Id).size();
            for (State.Msg m : s.st.messages) if (u.Id.equals(m.GroupId) && m.Flay == 1) msg++;
            return ok("WebData", web, "FriendData", friend, "MsgData", msg, "FollowNum", follow, "FavoriteNum", fav, "WebCountNum", works);
        });
        s.json("SysServices/getSysParam.aspx", q -> ok("data", s.st.params));
        s.json("UserCenter/getSysNotice.aspx", q -> ok("data", notices(s, q.s("ReceiveUserId"))));
        s.json("UserCenter/getUserMessage.aspx", q -> {
            User u = s.need(q);
            List<State.Msg> l = new ArrayList<>();
            for (State.Msg m : s.st.messages) if (u.Id.equals(m.GroupId)) l.add(m);
            l.sort((a, b) -> b.CreateTime.compareTo(a.CreateTime));
            return ok("data", l);
        });
        s.json("UserCenter/addUserMessage.aspx", q -> {
            User u = s.need(q);
            if (nz(q.s("SendText")).trim().isEmpty()) throw new Fail(ERR, "消息内容不能为空");
            State.Msg m = new State.Msg();
            m.MessageType = q.i("MessageType", -1);
            boolean known = false;
            for (State.KV k : s.st.msgTypes) known |= k.Id.equals(String.valueOf(m.MessageType));
            if (!known) throw new Fail(ERR, "消息类型不存在");
            if (q.s("SendImage") != null) s.existing(u, q.s("SendImage"));
            m.Id = s.st.next();
            m.SendUserId = u.Id;
            m.GroupId = u.Id;
            m.SendText = q.s("SendText");
            m.SendImage = q.s("SendImage");
            m.Flay = q.i("Flay", 0);
            m.CreateTime = now();
            s.st.messages.add(m);
            return ok();
        });
        s.json("UserCenter/delUserMessage.aspx", q -> {
            User u = s.need(q);
            List<State.Msg> del = new ArrayList<>();
            for (JsonObject o : q.data()) {
                State.Msg hit = null;
                for (State.Msg m : s.st.messages) if (m.Id.equals(Req.str(o, "Id")) && u.Id.equals(m.GroupId)) hit = m;
                if (hit == null) throw new Fail(MISSING, "消息不存在");
                del.add(hit);
            }
            s.st.messages.removeAll(del);
            return ok();
        });
        s.json("UserCenter/getUserMessageType.aspx", q -> ok("data", s.st.msgTypes));
        s.json("ScanCode/scanLogin.aspx", q -> {
            User u = s.need(q);
            State.Scan sc = scan(s, q, 1);
            sc.UserId = u.Id;
            Map<String, Object> r = ok("data", s.issue(u));
            r.put("errMsg", "扫码登录成功");
            return r;
        });
        s.json("ScanCode/scanSend.aspx", q -> {
            State.Scan sc = scan(s, q, 2);
            sc.sendUrl = q.s("sendUrl");
            if (nz(sc.sendUrl).isEmpty() || sc.sendUrl.equals("null")) throw new Fail(ERR, "没有可发送的地址");
            Map<String, Object> r = ok();
            r.put("errMsg", "发送成功");
            return r;
        });
        s.raw("AppAgreement.html", q -> page(200, "用户服务协议", "<p>" + esc(s.st.agreement).replace("\n", "</p><p>") + "</p>"));
    }

    static void checkCode(StubServer s, String phone, int type, String code) {
        State.Sms m = s.st.sms.get(phone);
        if (m == null || m.type != type || !m.code.equals(nz(code).trim())) throw new Fail(BAD_CODE, "验证码错误");
        if (System.currentTimeMillis() - m.time > SMS_TTL) throw new Fail(BAD_CODE, "验证码已过期");
        s.st.sms.remove(phone);
    }

    static void revoke(StubServer s, User u) {
        s.st.tokens.values().removeIf(t -> t.UserId.equals(u.Id));
    }

    static JsonObject userInfo(User u) {
        JsonObject o = G.toJsonTree(u).getAsJsonObject();
        o.remove("Password");
        o.addProperty("MobilePhoneNumber", u.Name);
        return o;
    }

    /** 全体公告加上发给该用户的公告，新的在前 */
    static List<State.Notice> notices(StubServer s, String userId) {
        List<State.Notice> l = new ArrayList<>();
        for (State.Notice n : s.st.notices)
            if (nz(n.ReceiveUserId).isEmpty() || n.ReceiveUserId.equals(userId)) l.add(n);
        l.sort((a, b) -> b.CreateTime.compareTo(a.CreateTime));
        return l;
    }

    static State.Scan scan(StubServer s, Req q, int cmdType) {
        String id = q.s("id");
        if (nz(id).isEmpty() || id.equals("null")) throw new Fail(ERR, "二维码无效");
        if (q.j.has("cmdType") && q.i("cmdType", 0) != cmdType) throw new Fail(ERR, "扫码业务不匹配");
        State.Scan sc = new State.Scan();
        sc.id = id;
        sc.cmdType = cmdType;
        sc.time = now();
        s.st.scans.add(sc);
        return sc;
    }
}
