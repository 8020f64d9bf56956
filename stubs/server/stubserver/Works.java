/* Stand-in backend (not the real service): web works (WebTxtImg) with publish/recommend states,
 * favourites, the hub's work list (WebTxtImgChat) and the work pages. */
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

import static stubserver.StubServer.*;

class Works {
    static final int PAGE = 10;

    static void add(final StubServer s) {
        s.json("WebTxtImg/WebTxtImgPopList.aspx", q -> {
            User v = s.tokenUser(q);
            List<State.Work> l = new ArrayList<>();
            for (State.Work w : s.st.works) if (w.SendStatus == 1 && w.PopNum > 0) l.add(w);
            return page(s, l, q, v);
        });
        s.json("WebTxtImg/FollowWebList.aspx", q -> {
            User v = s.tokenUser(q);
            List<State.Work> l = new ArrayList<>();
            if (v != null) for (State.Work w : s.st.works) if (w.SendStatus == 1 && follows(s, v, w.UserId)) l.add(w);
            return page(s, l, q, v);
        });
        s.json("WebTxtImg/WebTxtImgList.aspx", q -> {
            User v = s.tokenUser(q);
            String uid = nz(q.s("UserId"));
            boolean other = !uid.isEmpty() && (v == null || !uid.equals(v.Id));
            if (!other) uid = s.need(q).Id;
            else if (s.user(uid) == null) throw new Fail(MISSING, "用户不存在");
            int status = other ? 1 : q.i("SendStatus", 0);
            List<State.Work> l = new ArrayList<>();
            for (State.Work w : s.st.works) if (w.UserId.equals(uid) && w.SendStatus == status) l.add(w);
            return page(s, l, q, v);
        });
        s.json("WebTxtImg/FavoriteWebList.aspx", q -> {
            User u = s.need(q);
            List<State.Work> l = new ArrayList<>();
            for (State.Fav f : s.st.favorites) if (f.UserId.equals(u.Id) && work(s, f.WebId) != null) l.add(work(s, f.WebId));
            return page(s, l, q, u);
        });
        s.json("WebTxtImg/WebTxtImgDel.aspx", q -> {
            User u = s.need(q);
            List<State.Work> del = mine(s, u, q);
            s.st.works.removeAll(del);
            for (State.Work w : del) s.st.favorites.removeIf(f -> f.WebId.equals(w.Id));
            return ok();
        });
        s.json("WebTxtImg/FavoriteWebDel.aspx", q -> {
            User u = s.need(q);
            List<State.Fav> del = new ArrayList<>();
            for (JsonObject o : q.data()) {
                State.Fav hit = null;
                for (State.Fav f : s.st.favorites) if (f.UserId.equals(u.Id) && f.WebId.equals(Req.str(o, "Id"))) hit = f;
                if (hit == null) throw new Fail(MISSING, "收藏不存在");
                del.add(hit);
            }
            s.st.favorites.removeAll(del);
            return ok();
        });
        s.json("WebTxtImg/WebTxtImgSend.aspx", q -> {
            User u = s.need(q);
            int send = q.i("SendStatus", -1), pop = q.i("PopNum", -1);
            if (send < -1 || send > 1 || pop < -1) throw new Fail(ERR, "参数错误");
            for (State.Work w : mine(s, u, q)) {
                if (send != -1) w.SendStatus = send; // 1 发布，0 取消发布
                if (pop != -1) w.PopNum = pop;       // 1 推荐，0 取消推荐
                w.UpdateTime = now();
            }
            return ok();
        });
        s.json("WebTxtImg/WebTxtImgChat.aspx", q -> {
            User u = s.need(q);
            StringBuilder ids = new StringBuilder();
            for (State.Work w : s.st.works)
                if (w.UserId.equals(u.Id) && w.SendStatus == 1) ids.append(ids.length() == 0 ? "" : "~").append(w.Id);
            return ok("ServerTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()), "WebId", ids.toString());
        });
        s.raw("WebTxtImg/ShowPage.aspx", q -> {
            State.Work w = work(s, nz(q.query.get("webid")));
            if (w == null) return StubServer.page(404, "作品不存在", "");
            if (w.SendStatus != 1 && !w.UserId.equals(q.query.get("userid"))) return StubServer.page(403, "作品未发布", "");
            w.BrowsNum++;
            User o = s.user(w.UserId);
            return StubServer.page(200, w.Title, "<h4>" + esc(w.TwoTitle) + "</h4><p>" + esc(o == null ? "" : o.MyName) + " "
                    + esc(w.UpdateTime) + " 浏览 " + w.BrowsNum + "</p><div>" + nz(w.Content) + "</div>");
        });
        s.raw("WebTxtImg/PageData.aspx", q -> {
            User u = s.need(q);
            State.Work w = work(s, nz(q.s("Id")));
            if (w == null || !w.UserId.equals(u.Id)) throw new Fail(MISSING, "作品不存在");
            return StubServer.page(200, w.Title, "<ul><li>状态：" + (w.SendStatus == 1 ? "已发布" : "未发布") + (w.PopNum > 0 ? "，推荐" : "")
                    + "</li><li>浏览 " + w.BrowsNum + "</li><li>赞 " + w.AdmireNum + "，踩 " + w.TreadNum + "</li><li>评论 "
                    + w.CommentNum + "，打赏 " + w.SignalrNum + "</li><li>更新于 " + esc(w.UpdateTime) + "</li></ul>");
        });
        s.raw("webcreate/template.html", q -> StubServer.page(200, "作品模板",
                "<p>选择一个模板开始制作图文作品。</p><ul><li>图文</li><li>相册</li><li>视频</li></ul>"));
    }

    static State.Work work(StubServer s, String id) {
        for (State.Work w : s.st.works) if (w.Id.equals(id)) return w;
        return null;
    }

    /** 请求 data 中的作品，必须都是本人的 */
    static List<State.Work> mine(StubServer s, User u, Req q) {
        List<State.Work> l = new ArrayList<>();
        for (JsonObject o : q.data()) {
            State.Work w = work(s, nz(Req.str(o, "Id")));
            if (w == null || !w.UserId.equals(u.Id)) throw new Fail(MISSING, "作品不存在");
            l.add(w);
        }
        return l;
    }

    static int published(StubServer s, String userId) {
        int n = 0;
        for (State.Work w : s.st.works) if (w.UserId.equals(userId) && w.SendStatus == 1) n++;
        return n;
    }

    static boolean follows(StubServer s, User v, String userId) {
        for (State.Entry e : s.st.follows) if (e.Owner.equals(v.Id) && !e.GroupFlag && userId.equals(e.UserID)) return true;
        return false;
    }

    /** GetWebInfoResult：新的在前，每页 10 条；WebInfo 带作者名、头像和是否已关注 */
    static Map<String, Object> page(StubServer s, List<State.Work> l, Req q, User v) {
        l.sort((a, b) -> b.UpdateTime.compareTo(a.UpdateTime));
        List<JsonObject> out = new ArrayList<>();
        for (State.Work w : l) {
            JsonObject o = G.toJsonTree(w).getAsJsonObject();
            o.remove("Content");
            User a = s.user(w.UserId);
            o.addProperty("UserName", a == null ? "" : a.MyName);
            o.addProperty("HDpic", a == null ? "" : a.HDpic);
            o.addProperty("IsFollow", v != null && (v.Id.equals(w.UserId) || follows(s, v, w.UserId)) ? 1 : 0);
            out.add(o);
        }
        return pageOf(out, q.i("CurPage", 1), PAGE);
    }
}
