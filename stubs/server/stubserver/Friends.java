/* Stand-in backend (not the real service): followed users and their groups (SelfFollowUser). */
package stubserver;

import com.google.gson.JsonObject;

import java.util.*;

import static stubserver.StubServer.*;

class Friends {
    static void add(final StubServer s) {
        s.json("SelfFollowUser/getFolderUsers.aspx", q -> {
            User u = s.need(q);
            String g = group(s, u, q.s("followUserGroupID")), search = nz(q.s("search"));
            List<Map<String, Object>> l = new ArrayList<>();
            for (State.Entry e : s.st.follows) {
                if (!e.Owner.equals(u.Id) || (q.i("groupFlag", 0) == 1 && !e.GroupFlag)) continue;
                Map<String, Object> m = info(s, e);
                if (search.isEmpty() ? e.ParentID.equals(g) : ((String) m.get("Name")).contains(search)) l.add(m);
            }
            boolean desc = "DESC".equalsIgnoreCase(q.s("orderType"));
            l.sort((a, b) -> {
                int c = Boolean.compare((Boolean) b.get("GroupFlag"), (Boolean) a.get("GroupFlag"));
                if (c == 0) c = ((String) a.get("Name")).compareTo((String) b.get("Name")) * (desc ? -1 : 1);
                return c;
            });
            return ok("data", l);
        });
        s.json("SelfFollowUser/deleteUserOrGroup.aspx", q -> {
            User u = s.need(q);
            List<State.Entry> del = new ArrayList<>();
            for (JsonObject o : q.data()) del.add(must(s, u, Req.str(o, "id")));
            for (State.Entry e : del) {
                // 删分组时，其中的关注移到上一级
                for (State.Entry c : s.st.follows) if (c.Owner.equals(u.Id) && c.ParentID.equals(e.Id)) c.ParentID = e.ParentID;
                s.st.follows.remove(e);
                for (State.Share sh : s.st.shares) if (sh.Owner.equals(u.Id)) sh.Users.remove(e.Id);
            }
            return ok();
        });
        s.json("SelfFollowUser/searchUsers.aspx", q -> {
            User u = s.need(q);
            String n = nz(q.s("userName")).trim();
            if (n.isEmpty()) throw new Fail(ERR, "请输入用户名");
            List<Object> l = new ArrayList<>();
            for (User x : s.st.users)
                if (!x.Id.equals(u.Id) && (x.Name.contains(n) || nz(x.MyName).contains(n))) l.add(Accounts.userInfo(x));
            return ok("data", l);
        });
        s.json("SelfFollowUser/newFollowUser.aspx", q -> {
            User u = s.need(q);
            String g = group(s, u, q.s("followUserGroupID"));
            User t = s.user(nz(q.s("followUserID")));
            if (t == null) throw new Fail(MISSING, "用户不存在");
            if (t.Id.equals(u.Id)) throw new Fail(ERR, "不能关注自己");
            if (entry(s, u, t.Id) != null) throw new Fail(TAKEN, "已经关注了该用户");
            State.Entry e = new State.Entry();
            e.Owner = u.Id;
            e.Id = t.Id;
            e.UserID = t.Id;
            e.ParentID = g;
            s.st.follows.add(e);
            return ok();
        });
        s.json("SelfFollowUser/newUserGroupFolder.aspx", q -> {
            User u = s.need(q);
            String g = group(s, u, q.s("parentID")), name = nz(q.s("userGroupName")).trim();
            if (name.isEmpty()) throw new Fail(ERR, "分组名不能为空");
            clash(s, u, g, name, null);
            State.Entry e = new State.Entry();
            e.Owner = u.Id;
            e.Id = "g" + s.st.next();
            e.GroupFlag = true;
            e.Name = name;
            e.ParentID = g;
            s.st.follows.add(e);
            return ok();
        });
        s.json("SelfFollowUser/moveFollowUsers.aspx", q -> {
            User u = s.need(q);
            String g = group(s, u, q.s("followUserGroupID"));
            List<State.Entry> l = new ArrayList<>();
            for (JsonObject o : q.data()) {
                State.Entry e = must(s, u, Req.str(o, "followUserID"));
                for (String p = g; !p.isEmpty(); p = entry(s, u, p).ParentID)
                    if (p.equals(e.Id)) throw new Fail(ERR, "不能移动到自身或下级分组");
                if (e.GroupFlag) clash(s, u, g, e.Name, e);
                l.add(e);
            }
            for (State.Entry e : l) e.ParentID = g;
            return ok();
        });
        s.json("SelfFollowUser/reNameUserOrGroup.aspx", q -> {
            User u = s.need(q);
            State.Entry e = must(s, u, q.s("id"));
            String name = nz(q.s("name")).trim();
            if (name.isEmpty()) throw new Fail(ERR, "名称不能为空");
            if (e.GroupFlag) clash(s, u, e.ParentID, name, e);
            e.Name = name;
            return ok();
        });
    }

    static State.Entry entry(StubServer s, User u, String id) {
        for (State.Entry e : s.st.follows) if (e.Owner.equals(u.Id) && e.Id.equals(id)) return e;
        return null;
    }

    static State.Entry must(StubServer s, User u, String id) {
        State.Entry e = entry(s, u, id);
        if (e == null) throw new Fail(MISSING, "关注的用户或分组不存在");
        return e;
    }

    /** 分组 Id（"" 为根）必须是该用户的分组 */
    static String group(StubServer s, User u, String id) {
        if (nz(id).isEmpty()) return "";
        State.Entry e = entry(s, u, id);
        if (e == null || !e.GroupFlag) throw new Fail(MISSING, "分组不存在");
        return id;
    }

    static void clash(StubServer s, User u, String parent, String name, State.Entry self) {
        for (State.Entry e : s.st.follows)
            if (e != self && e.Owner.equals(u.Id) && e.GroupFlag && e.ParentID.equals(parent) && e.Name.equals(name))
                throw new Fail(CLASH, "已有同名分组");
    }

    /** 关注项 e 是 userId，或分组 e（含下级分组）里有 userId */
    static boolean contains(StubServer s, User owner, State.Entry e, String userId) {
        if (!e.GroupFlag) return userId.equals(e.UserID);
        for (State.Entry c : s.st.follows)
            if (c.Owner.equals(owner.Id) && c.ParentID.equals(e.Id) && contains(s, owner, c, userId)) return true;
        return false;
    }

    /** FriendInfo */
    static Map<String, Object> info(StubServer s, State.Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        User t = e.GroupFlag ? null : s.user(e.UserID);
        int count = 0;
        for (State.Entry c : s.st.follows) if (c.Owner.equals(e.Owner) && c.ParentID.equals(e.Id)) count++;
        m.put("Id", e.Id);
        m.put("UserID", nz(e.UserID));
        m.put("ParentID", e.ParentID);
        m.put("GroupID", e.ParentID);
        m.put("GroupFlag", e.GroupFlag);
        m.put("Name", e.Name != null ? e.Name : t == null ? "" : nz(t.MyName));
        m.put("Count", count);
        m.put("WebNum", t == null ? 0 : Works.published(s, t.Id));
        m.put("ImagePath", t == null ? "" : nz(t.HDpic));
        m.put("Label", t == null ? "" : nz(t.MySign));
        m.put("phone", t == null ? "" : t.Name);
        return m;
    }
}
