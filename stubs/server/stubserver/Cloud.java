/* Stand-in backend (not the real service): each user's cloud tree as real files (Selffile),
 * file streams (BrowsFile.aspx), media pages (Brows), shares (ShareFile) and links (LinkFile). */
package stubserver;

import com.google.gson.JsonObject;

import java.io.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static stubserver.StubServer.*;

class Cloud {
    static void add(final StubServer s) {
        s.json("Selffile/getFolderFiles.aspx", q -> {
            User u = s.need(q);
            String folder = nz(q.s("folder"));
            File f = s.existing(u, folder);
            if (!f.isDirectory()) throw new Fail(MISSING, "文件夹不存在");
            List<Map<String, Object>> l = list(s, u, folder, nz(q.s("search")), q.b("getFolder"));
            sort(l, q.i("order", 0), "DESC".equalsIgnoreCase(q.s("orderType")));
            return ok("data", l);
        });
        s.json("Selffile/deleteFiles.aspx", q -> {
            User u = s.need(q);
            List<String> paths = new ArrayList<>();
            for (JsonObject o : q.data()) { s.existing(u, Req.str(o, "filePath")); paths.add(Req.str(o, "filePath")); }
            for (String p : paths) {
                delete(s.file(u, p));
                repath(s, u, p, null);
            }
            return ok();
        });
        s.json("Selffile/moveFiles.aspx", q -> {
            User u = s.need(q);
            String dest = nz(q.s("destFolder"));
            File d = s.existing(u, dest);
            if (!d.isDirectory()) throw new Fail(MISSING, "目标文件夹不存在");
            List<String> paths = new ArrayList<>();
            for (JsonObject o : q.data()) {
                String p = Req.str(o, "filePath");
                File f = s.existing(u, p);
                if (new File(d, f.getName()).exists()) throw new Fail(CLASH, "目标文件夹已有同名文件: " + f.getName());
                if ((dest + "/").startsWith(p + "/")) throw new Fail(ERR, "不能移动到自身或子文件夹");
                paths.add(p);
            }
            for (String p : paths) {
                File f = s.file(u, p);
                if (!f.renameTo(new File(d, f.getName()))) throw new Fail(ERR, "移动失败: " + p);
                repath(s, u, p, dest + "/" + f.getName());
            }
            return ok();
        });
        s.json("Selffile/reNameFile.aspx", q -> {
            User u = s.need(q);
            String p = nz(q.s("filePath")), np = nz(q.s("newName"));
            File f = s.existing(u, p);
            String parent = p.substring(0, p.lastIndexOf('/') + 1), name = np.substring(np.lastIndexOf('/') + 1);
            if (!np.startsWith(parent) || name.isEmpty() || name.contains("/")) throw new Fail(ERR, "文件名无效");
            File t = s.file(u, parent + name);
            if (t.exists()) throw new Fail(CLASH, "已有同名文件");
            if (!f.renameTo(t)) throw new Fail(ERR, "重命名失败");
            repath(s, u, p, parent + name);
            return ok();
        });
        s.json("Selffile/newFolder.aspx", q -> {
            User u = s.need(q);
            String p = nz(q.s("filePath"));
            if (nz(q.s("fileName")).trim().isEmpty()) throw new Fail(ERR, "文件夹名不能为空");
            File f = s.file(u, p);
            if (!f.getParentFile().isDirectory()) throw new Fail(MISSING, "上级文件夹不存在");
            if (f.exists()) throw new Fail(CLASH, "已有同名文件夹");
            f.mkdir();
            return ok();
        });
        s.json("Selffile/getFolderSize.aspx", q -> {
            Map<String, Object> d = new HashMap<>();
            d.put("Size", size(s.existing(s.need(q), q.s("filePath"))));
            return ok("data", d);
        });
        s.json("Selffile/getCloudSize.aspx", q -> {
            User u = s.need(q);
            long used = size(s.home(u));
            return ok("UseSize", used, "DiskSize", u.DiskSize, "FreeSize", Math.max(0, u.DiskSize - used));
        });
        s.json("Selffile/getCloudTypeFile.aspx", q -> {
            User u = s.need(q);
            List<Map<String, Object>> l = new ArrayList<>();
            walk(s, u, "", q.i("FileType", 1), l);
            sort(l, 1, true);
            return pageOf(l, q.i("CurPage", 1), 20);
        });
        s.raw("Selffile/upLoadFile.aspx", q -> Raw.text("text/plain", upload(s, q)));
        s.raw("Selffile/downLoadFile.aspx", q -> {
            User u = s.need(q);
            File f = s.existing(u, q.p("filePath"));
            long off = Long.parseLong(nz(q.p("dataIndex")).isEmpty() ? "0" : q.p("dataIndex"));
            if (!f.isFile() || off < 0 || off > f.length()) throw new Fail(ERR, "下载参数错误");
            return Raw.file(f, off);
        });
        s.raw("BrowsFile.aspx", q -> browse(s, q, nz(q.query.get("method"))));
        s.raw("Brows/showVideo.aspx", q -> player("video"));
        s.raw("Brows/showSound.aspx", q -> player("audio"));

        // ---- 共享 ----
        s.json("ShareFile/setShareFile.aspx", q -> {
            User u = s.need(q);
            String p = q.s("filePath") != null ? q.s("filePath") : nz(q.s("Id"));
            s.existing(u, p);
            State.Share sh = share(s, u, p);
            if (!q.b("IsShare")) {
                if (sh == null) throw new Fail(MISSING, "该文件未共享");
                s.st.shares.remove(sh);
                return ok();
            }
            if (sh == null) {
                sh = new State.Share();
                sh.Owner = u.Id;
                sh.Path = p;
                sh.ShareTime = now();
                s.st.shares.add(sh);
            }
            sh.Author = q.s("Author");
            sh.Summary = q.s("Summary");
            sh.Remark = q.s("Remark");
            return ok();
        });
        s.json("ShareFile/getUserShareFiles.aspx", q -> {
            User viewer = s.tokenUser(q);
            User owner = nz(q.s("userId")).isEmpty() ? viewer : s.user(q.s("userId"));
            if (owner == null) throw new Fail(viewer == null ? BAD_TOKEN : MISSING, viewer == null ? "请先登录" : "用户不存在");
            String folder = nz(q.s("folder")), search = nz(q.s("search"));
            List<Map<String, Object>> l = new ArrayList<>();
            if (folder.isEmpty()) {
                for (State.Share sh : s.st.shares)
                    if (sh.Owner.equals(owner.Id) && visible(s, sh, viewer) && s.file(owner, sh.Path).exists()
                            && s.file(owner, sh.Path).getName().contains(search))
                        l.add(s.info(owner, sh.Path, s.file(owner, sh.Path)));
            } else {
                if (!readable(s, owner, folder, viewer)) throw new Fail(MISSING, "共享文件夹不存在");
                l = list(s, owner, folder, search, q.b("getFolder"));
            }
            sort(l, q.i("order", 0), "DESC".equalsIgnoreCase(q.s("orderType")));
            return ok("data", l);
        });
        s.json("ShareFile/getShareFileUsers.aspx", q -> {
            User u = s.need(q);
            List<Object> l = new ArrayList<>();
            for (String id : mustShare(s, u, q.s("id")).Users) {
                State.Entry e = Friends.entry(s, u, id);
                if (e != null) l.add(Friends.info(s, e));
            }
            return ok("data", l);
        });
        s.json("ShareFile/setShareFileUsers.aspx", q -> {
            User u = s.need(q);
            State.Share sh = mustShare(s, u, q.s("id"));
            for (JsonObject o : q.data()) {
                String id = Req.str(o, "followUserID");
                if (Friends.entry(s, u, id) == null) throw new Fail(MISSING, "关注的用户或分组不存在");
                sh.Users.remove(id);
                if (q.b("isAdd")) sh.Users.add(id);
            }
            return ok();
        });

        // ---- 外链 ----
        s.json("LinkFile/getLinkList.aspx", q -> {
            User u = s.need(q);
            List<Object> l = new ArrayList<>();
            for (State.Link k : s.st.links)
                if (k.Owner.equals(u.Id)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("LinkId", k.LinkId);
                    m.put("FileId", k.Files.isEmpty() ? "" : k.Files.get(0));
                    m.put("LinkUrl", "https://" + HOST + "/file/" + k.LinkId + ".wlfl");
                    m.put("LinkType", "file");
                    m.put("LinkTitle", k.LinkTitle);
                    m.put("CreateTime", k.CreateTime);
                    m.put("AuthorUserId", k.Owner);
                    m.put("Count", k.Files.size());
                    l.add(0, m); // 新建的在前（LinkActivity 的 AUTO 选第一行）
                }
            return ok("data", l);
        });
        s.json("LinkFile/newLink.aspx", q -> {
            User u = s.need(q);
            State.Link k = new State.Link();
            for (JsonObject o : q.data()) { s.existing(u, Req.str(o, "FileId")); k.Files.add(Req.str(o, "FileId")); }
            if (k.Files.isEmpty()) throw new Fail(ERR, "请选择文件");
            k.LinkId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            k.Owner = u.Id;
            k.LinkTitle = nz(q.s("LinkTitle")).trim().isEmpty() ? s.file(u, k.Files.get(0)).getName() : q.s("LinkTitle");
            k.CreateTime = now();
            s.st.links.add(k);
            return ok();
        });
        s.json("LinkFile/deleteLink.aspx", q -> {
            User u = s.need(q);
            List<State.Link> del = new ArrayList<>();
            for (JsonObject o : q.data()) del.add(mustLink(s, Req.str(o, "LinkId"), u));
            s.st.links.removeAll(del);
            return ok();
        });
        s.raw("file/*.wlfl", q -> {
            String path = q.ex.getRequestURI().getPath();
            State.Link k = mustLink(s, path.substring(path.lastIndexOf('/') + 1, path.length() - 5), null);
            User o = s.user(k.Owner);
            List<Map<String, Object>> files = new ArrayList<>();
            for (String p : k.Files) linkFiles(s, o, k, p, files);
            Map<String, Object> r = ok("MyName", o.MyName, "MySign", o.MySign, "HDpic", o.HDpic, "LinkId", k.LinkId,
                    "AuthorUserId", o.Id, "Name", o.MyName, "LinkTitle", k.LinkTitle, "CreateTime", k.CreateTime, "data", files);
            StringBuilder b = new StringBuilder("<p>" + esc(o.MyName) + " 分享于 " + esc(k.CreateTime) + "</p><ul>");
            for (Map<String, Object> f : files)
                b.append("<li><a href=\"/BrowsFile.aspx?method=loadLinkFile&param=").append(URLEncoder.encode(G.toJson(f), "UTF-8"))
                        .append("\"").append((Integer) f.get("PlayType") == 1 ? " onclick=\"return img('" + esc((String) f.get("Id")) + "')\"" : "")
                        .append(">").append(esc((String) f.get("fileName"))).append("</a> ").append(fmtSize((Integer) f.get("fileSize"))).append("</li>");
            b.append("</ul><script>var linkData=").append(G.toJson(r).replace("</", "<\\/"))
                    .append(";function img(id){if(window.javaObj){javaObj.openLinkImage(JSON.stringify(linkData),id);return false;}return true;}</script>");
            return page(200, k.LinkTitle, b.toString());
        });
    }

    // ---------------- 上传 ----------------
    /** 返回 "100" 成功、"101" 错误、"102" 空间不足 */
    static String upload(StubServer s, Req q) throws Exception {
        User u;
        try { u = s.need(q); } catch (Fail f) { return "101"; }
        String name = nz(q.p("fileName")), dest = nz(q.p("destPath"));
        byte[] data = q.parts.get("file");
        if (data == null || name.isEmpty() || name.contains("/") || name.equals("..") || dest.contains("..")) return "101";
        File d = s.file(u, dest), target = new File(d, name);
        long size = Long.parseLong(nz(q.p("fileSize")).isEmpty() ? String.valueOf(data.length) : q.p("fileSize"));
        if (size(s.home(u)) - (target.isFile() ? target.length() : 0) + size > u.DiskSize) return "102";
        d.mkdirs();
        if (!d.isDirectory() || target.isDirectory()) return "101";
        if (!"html5".equals(q.p("upType"))) {
            try (OutputStream o = new FileOutputStream(target)) { o.write(data); }
            return "100";
        }
        // 分块：dataIndex 为块号，块长 unitSize；块写进临时文件，最后一块到齐后放到目标位置
        int idx = Integer.parseInt(q.p("dataIndex")), unit = Integer.parseInt(q.p("unitSize"));
        byte[] h = MessageDigest.getInstance("MD5").digest((u.Id + dest + "/" + name).getBytes(StandardCharsets.UTF_8));
        File part = new File(s.dir, "tmp/" + String.format("%032x", new java.math.BigInteger(1, h)) + ".part");
        part.getParentFile().mkdirs();
        if (idx == 0) part.delete();
        if (part.length() < (long) idx * unit) return "101"; // 前面的块没到
        try (RandomAccessFile r = new RandomAccessFile(part, "rw")) {
            r.seek((long) idx * unit);
            r.write(data);
        }
        if ((long) idx * unit + data.length >= size) {
            if (part.length() != size) return "101";
            target.delete();
            if (!part.renameTo(target)) return "101";
        }
        return "100";
    }

    // ---------------- 文件流 ----------------
    static Object browse(StubServer s, Req q, String method) throws Exception {
        JsonObject p = q.j;
        switch (method) {
            case "loadHeaderFile":
            case "getFileThumb": {
                User o = s.user(nz(Req.str(p, "userId")));
                if (o == null) throw new Fail(MISSING, "用户不存在");
                File f = s.existing(o, Req.str(p, "filePath"));
                if (!f.isFile()) throw new Fail(MISSING, "不是文件");
                // 缩略图即图片本身；非图片给一张灰色图
                if (method.equals("getFileThumb") && type(f.getName()) != 1) return Raw.bytes("image/png", image("#9E9E9E", "x.png"));
                return Raw.file(f, 0);
            }
            case "loadFile": {
                File f = s.existing(s.need(q), Req.str(p, "FilePath"));
                if (!f.isFile()) throw new Fail(MISSING, "不是文件");
                return Raw.file(f, 0);
            }
            case "loadShareFile": {
                User viewer = s.tokenUser(q);
                User o = nz(Req.str(p, "userId")).isEmpty() ? viewer : s.user(Req.str(p, "userId"));
                String path = Req.str(p, "filePath");
                if (o == null) throw new Fail(viewer == null ? BAD_TOKEN : MISSING, "用户不存在");
                if (!readable(s, o, nz(path), viewer)) throw new Fail(viewer == null ? BAD_TOKEN : MISSING, "没有权限或文件不存在");
                File f = s.existing(o, path);
                if (!f.isFile()) throw new Fail(MISSING, "不是文件");
                return Raw.file(f, 0);
            }
            case "loadLinkFile": {
                State.Link k = mustLink(s, Req.str(p, "linkId"), null);
                String path = Req.str(p, "fileId") != null ? Req.str(p, "fileId") : Req.str(p, "filePath");
                boolean in = false;
                for (String f : k.Files) in |= path != null && (path.equals(f) || path.startsWith(f + "/"));
                if (!in) throw new Fail(MISSING, "外链中没有该文件");
                File f = s.existing(s.user(k.Owner), path);
                if (!f.isFile()) throw new Fail(MISSING, "不是文件");
                return Raw.file(f, 0);
            }
            case "loadAppFile": {
                String path = nz(Req.str(p, "FilePath"));
                if (path.contains("..")) throw new Fail(ERR, "路径无效");
                File f = new File(s.dir, "app/" + path);
                if (!f.isFile()) throw new Fail(MISSING, "文件不存在");
                return Raw.file(f, 0);
            }
            default:
                throw new Fail(ERR, "未知方法: " + method);
        }
    }

    /** 播放页：参数由 WebBrowsActivity 的 javaObj.getParam() 给出（CloudFileInfo JSON） */
    static Raw player(String tag) {
        Raw r = page(200, tag.equals("video") ? "视频" : "音频", "<" + tag + " id=\"m\" controls autoplay style=\"width:100%\"></" + tag + ">"
                + "<script>var p=window.javaObj?javaObj.getParam():'{}';document.getElementById('m').src="
                + "'/BrowsFile.aspx?method=loadShareFile&param='+encodeURIComponent(p);</script>");
        return r;
    }

    // ---------------- 帮助 ----------------
    static List<Map<String, Object>> list(StubServer s, User u, String folder, String search, boolean foldersOnly) {
        List<Map<String, Object>> l = new ArrayList<>();
        File[] kids = s.file(u, folder).listFiles();
        if (kids != null) for (File f : kids) {
            String p = folder + "/" + f.getName();
            if (foldersOnly && !f.isDirectory()) continue;
            if (search.isEmpty() || f.getName().contains(search)) l.add(s.info(u, p, f));
            if (!search.isEmpty() && f.isDirectory() && !p.equals(s.st.recycleFolder)) l.addAll(list(s, u, p, search, foldersOnly));
        }
        return l;
    }

    /** 该类型的全部文件（不含回收站） */
    static void walk(StubServer s, User u, String folder, int type, List<Map<String, Object>> out) {
        File[] kids = s.file(u, folder).listFiles();
        if (kids != null) for (File f : kids) {
            String p = folder + "/" + f.getName();
            if (f.isDirectory() && !p.equals(s.st.recycleFolder)) walk(s, u, p, type, out);
            else if (f.isFile() && type(f.getName()) == type) out.add(s.info(u, p, f));
        }
    }

    /** 文件夹在前；order 0 按名称，1 按时间 */
    static void sort(List<Map<String, Object>> l, int order, boolean desc) {
        l.sort((a, b) -> {
            int c = Boolean.compare((Boolean) b.get("isFolder"), (Boolean) a.get("isFolder"));
            if (c != 0) return c;
            String k = order == 1 ? "modifyTime" : "fileName";
            c = ((String) a.get(k)).compareTo((String) b.get(k));
            return desc ? -c : c;
        });
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) delete(c);
        f.delete();
    }

    /** 路径变了（或删了：to 为 null）：共享和外链跟着走；进回收站的不再共享 */
    static void repath(StubServer s, User u, String from, String to) {
        Iterator<State.Share> it = s.st.shares.iterator();
        while (it.hasNext()) {
            State.Share sh = it.next();
            if (!sh.Owner.equals(u.Id) || !(sh.Path.equals(from) || sh.Path.startsWith(from + "/"))) continue;
            if (to == null || (to + "/").startsWith(s.st.recycleFolder + "/")) it.remove();
            else sh.Path = to + sh.Path.substring(from.length());
        }
        for (State.Link k : s.st.links)
            if (k.Owner.equals(u.Id)) for (int i = 0; i < k.Files.size(); i++) {
                String p = k.Files.get(i);
                if (to != null && (p.equals(from) || p.startsWith(from + "/"))) k.Files.set(i, to + p.substring(from.length()));
            }
    }

    static State.Share share(StubServer s, User u, String path) {
        for (State.Share sh : s.st.shares) if (sh.Owner.equals(u.Id) && sh.Path.equals(path)) return sh;
        return null;
    }

    static State.Share mustShare(StubServer s, User u, String path) {
        State.Share sh = share(s, u, nz(path));
        if (sh == null) throw new Fail(MISSING, "该文件未共享");
        return sh;
    }

    /** 共享对 viewer 是否可见：本人；没设协作用户时所有人；否则列出的关注用户或分组里的用户 */
    static boolean visible(StubServer s, State.Share sh, User viewer) {
        if (viewer != null && viewer.Id.equals(sh.Owner)) return true;
        if (sh.Users.isEmpty()) return true;
        if (viewer == null) return false;
        User o = s.user(sh.Owner);
        for (String id : sh.Users) {
            State.Entry e = Friends.entry(s, o, id);
            if (e != null && Friends.contains(s, o, e, viewer.Id)) return true;
        }
        return false;
    }

    /** path 是 owner 的文件，且本人或在某个对 viewer 可见的共享里 */
    static boolean readable(StubServer s, User owner, String path, User viewer) {
        if (viewer != null && viewer.Id.equals(owner.Id)) return true;
        for (State.Share sh : s.st.shares)
            if (sh.Owner.equals(owner.Id) && (path.equals(sh.Path) || path.startsWith(sh.Path + "/")) && visible(s, sh, viewer)) return true;
        return false;
    }

    static State.Link mustLink(StubServer s, String id, User owner) {
        for (State.Link k : s.st.links) if (k.LinkId.equals(id) && (owner == null || k.Owner.equals(owner.Id))) return k;
        throw new Fail(MISSING, "外链不存在");
    }

    /** 外链里的文件（文件夹展开成其中的文件），字段同 LinkFileInfo */
    static void linkFiles(StubServer s, User o, State.Link k, String p, List<Map<String, Object>> out) {
        File f = s.file(o, p);
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File c : kids) linkFiles(s, o, k, p + "/" + c.getName(), out);
        } else if (f.isFile()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("linkId", k.LinkId);
            m.put("fileId", p);
            m.put("Id", p);
            m.put("fileName", f.getName());
            m.put("fileSize", (int) f.length());
            m.put("extenName", ext(f.getName()));
            m.put("createTime", time(f.lastModified()));
            m.put("filePath", p);
            m.put("userId", o.Id);
            m.put("OpenType", 0);
            m.put("PlayType", type(f.getName()));
            m.put("type", type(f.getName()));
            m.put("isFolder", false);
            out.add(m);
        }
    }
}
