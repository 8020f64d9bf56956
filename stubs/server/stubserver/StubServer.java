/*
 * Stand-in for the app's backend (https://api.cloudshare.example/) and its message hub
 * (https://im-host.example/im/BxSignalR): a small HTTPS server written for this project, not the
 * real service. State lives in a data folder (state.json, the users' cloud trees under files/,
 * app files under app/, sms.log); on first start it is seeded from stubs/server/seed.json.
 * Run: java -cp <gson>:<classes> stubserver.StubServer <data folder>
 * Tests: StubServer.startOnce() (one server per JVM, fresh data folder under target/).
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    // errCode 值：成功 100；其余为规则失败
    static final int OK = 100, ERR = 101, NO_SPACE = 102, BAD_TOKEN = 103, BAD_LOGIN = 104, BAD_CODE = 105,
            TAKEN = 106, MISSING = 107, CLASH = 108;
    static final String KEY = "REPLACE_WITH_KEY"; // 与 CryptoUtil.defaultKey 相同
    static final String HOST = "api.cloudshare.example";
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();

    final File dir;
    State st;
    final Map<String, Route> routes = new HashMap<>();
    final Set<String> raw = new HashSet<>();
    final Hub hub = new Hub(this);
    HttpsServer http;

    interface Route { Object run(Req q) throws Exception; }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** 非 JSON 的回复：字节、文件（从 off 开始）或文本 */
    static class Raw {
        int status = 200; String type; byte[] b; File f; long off;
        static Raw bytes(String type, byte[] b) { Raw r = new Raw(); r.type = type; r.b = b; return r; }
        static Raw text(String type, String s) { return bytes(type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Raw file(File f, long off) { Raw r = new Raw(); r.f = f; r.off = off; r.type = mime(f.getName()); return r; }
    }

    public static void main(String[] a) throws Exception {
        StubServer s = new StubServer(new File(a.length > 0 ? a[0] : "stub-data"));
        s.start();
        System.out.println("stand-in server on https://127.0.0.1:443, data " + s.dir.getAbsolutePath());
    }

    /** 每个 JVM 只启动一次（跨 Robolectric 的类加载器也只一次），返回数据目录 */
    public static File startOnce() {
        synchronized (System.getProperties()) {
            String d = System.getProperty("stubserver.data");
            if (d != null) return new File(d);
            File dir = new File("target/stubserver-" + System.currentTimeMillis());
            try {
                new StubServer(dir).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.setProperty("stubserver.data", dir.getAbsolutePath());
            return dir;
        }
    }

    /** 测试用：读取"短信"日志里发给该手机号的最后一个验证码 */
    public static String smsCode(String phone) throws IOException {
        String code = null;
        for (String l : new String(read(new File(startOnce(), "sms.log")), StandardCharsets.UTF_8).split("\n"))
            if (l.startsWith(phone + " ")) code = l.split(" ")[1];
        return code;
    }

    public StubServer(File dir) throws IOException {
        this.dir = dir;
        File sf = new File(dir, "state.json");
        if (sf.exists()) st = G.fromJson(new String(read(sf), StandardCharsets.UTF_8), State.class);
        else seed(new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
        Accounts.add(this);
        Cloud.add(this);
        Friends.add(this);
        Works.add(this);
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // 地址取自 hosts 文件里的 api.cloudshare.example；443 可能被上一个测试 JVM 占着：重试一会儿
        for (int i = 0; ; i++) {
            try {
                http = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName(HOST), Integer.getInteger("stub.port", 443)), 50);
                break;
            } catch (java.net.BindException e) {
                if (i >= 60) throw e;
                Thread.sleep(1000);
            }
        }
        http.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
        http.start();
    }

    public void stop() { http.stop(0); }

    // ---------------- 路由 ----------------
    void json(String path, Route r) { routes.put(path, r); }
    void raw(String path, Route r) { routes.put(path, r); raw.add(path); }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("im/BxSignalR/")) { hub.handle(ex, path.substring(13)); return; }
            Route r = routes.get(path);
            boolean isRaw = raw.contains(path);
            if (r == null && path.startsWith("file/") && path.endsWith(".wlfl")) { r = routes.get("file/*.wlfl"); isRaw = true; }
            if (r == null) { write(ex, page(404, "页面不存在", path)); return; }
            Req q = new Req(this, ex, path);
            Object res;
            synchronized (this) {
                try {
                    res = r.run(q);
                } catch (Fail f) {
                    if (!isRaw) res = err(f.code, f.getMessage());
                    else res = page(f.code == MISSING ? 404 : f.code == BAD_TOKEN ? 401 : f.code == ERR ? 400 : 403, "错误", f.getMessage());
                }
                save();
            }
            write(ex, res);
        } catch (Throwable t) {
            t.printStackTrace();
            try { write(ex, page(500, "错误", String.valueOf(t))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    void write(HttpExchange ex, Object res) throws IOException {
        Raw r = res instanceof Raw ? (Raw) res : Raw.text("application/json", G.toJson(res));
        ex.getResponseHeaders().set("Content-Type", r.type);
        long len = r.f != null ? r.f.length() - r.off : r.b.length;
        ex.sendResponseHeaders(r.status, len == 0 ? -1 : len);
        if (len == 0) return;
        OutputStream out = ex.getResponseBody();
        if (r.f == null) out.write(r.b);
        else try (RandomAccessFile in = new RandomAccessFile(r.f, "r")) {
            in.seek(r.off);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        out.close();
    }

    static Raw page(int status, String title, String body) {
        Raw r = Raw.text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title></head><body>"
                + "<h3>" + esc(title) + "</h3>" + body + "</body></html>");
        r.status = status;
        return r;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", OK);
        m.put("errMsg", "成功");
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> err(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", code);
        m.put("errMsg", msg);
        return m;
    }

    // ---------------- 状态与种子 ----------------
    void save() throws IOException {
        dir.mkdirs();
        File tmp = new File(dir, "state.json.tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) { G.toJson(st, w); }
        java.nio.file.Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    void seed(File seedFile) throws IOException {
        JsonObject s = JsonParser.parseString(new String(read(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        st = G.fromJson(s, State.class);
        for (User u : st.users) makeHome(u);
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("files").entrySet()) {
            User u = user(e.getKey());
            for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet())
                put(file(u, f.getKey()), f.getValue());
        }
        for (Map.Entry<String, JsonElement> f : s.getAsJsonObject("appFiles").entrySet())
            put(new File(dir, "app" + f.getKey()), f.getValue());
        save();
    }

    /** 种子文件：null 为文件夹；图片名配 "#RRGGBB" 生成图片；.apk 生成一个 zip 包；其余为文本内容 */
    static void put(File f, JsonElement v) throws IOException {
        if (v.isJsonNull()) { f.mkdirs(); return; }
        f.getParentFile().mkdirs();
        String s = v.getAsString(), n = f.getName().toLowerCase();
        byte[] b;
        if (n.endsWith(".apk")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bo)) {
                z.putNextEntry(new java.util.zip.ZipEntry("README.txt"));
                z.write(s.getBytes(StandardCharsets.UTF_8));
            }
            b = bo.toByteArray();
        } else if (type(n) == 1 && s.startsWith("#")) b = image(s, n);
        else b = s.getBytes(StandardCharsets.UTF_8);
        try (OutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    static byte[] image(String color, String name) throws IOException {
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(java.awt.Color.decode(color));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpg" : "png", bo);
        return bo.toByteArray();
    }

    /** 新用户的根目录、回收站和默认头像 */
    void makeHome(User u) throws IOException {
        file(u, st.recycleFolder).mkdirs();
        if (u.HDpic != null && !file(u, u.HDpic).exists()) put(file(u, u.HDpic), new JsonPrimitive("#90A4AE"));
    }

    // ---------------- 用户、令牌、加解密 ----------------
    User user(String id) {
        for (User u : st.users) if (u.Id.equals(id)) return u;
        return null;
    }

    User userByName(String name) {
        for (User u : st.users) if (u.Name.equals(name)) return u;
        return null;
    }

    Map<String, Object> issue(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        State.Token k = new State.Token();
        k.UserId = u.Id;
        k.Expires = System.currentTimeMillis() + 24L * 3600 * 1000;
        st.tokens.put(t, k);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accessToken", t);
        m.put("expiresIn", time(k.Expires));
        m.put("dataAddress", HOST);
        m.put("fileAddress", HOST);
        return m;
    }

    String guestToken() { return st.params.isEmpty() ? null : st.params.get(0).Param4; }

    /** 令牌对应的用户；游客令牌或没有令牌返回 null；无效或过期令牌报错 */
    User tokenUser(Req q) {
        String t = q.token;
        if (t == null || t.isEmpty() || t.equals(guestToken())) return null;
        State.Token k = st.tokens.get(t);
        if (k == null) throw new Fail(BAD_TOKEN, "令牌无效，请重新登录");
        if (k.Expires < System.currentTimeMillis()) { st.tokens.remove(t); throw new Fail(BAD_TOKEN, "令牌已过期，请重新登录"); }
        return user(k.UserId);
    }

    User need(Req q) {
        User u = tokenUser(q);
        if (u == null) throw new Fail(BAD_TOKEN, "请先登录");
        return u;
    }

    /** CryptoUtil.encryptAes + transformUrlSafe 的逆过程 */
    static String dec(String v, boolean alt) {
        if (v == null || v.isEmpty()) throw new Fail(ERR, "缺少加密参数");
        try {
            String b = v.replace("_", "=").replace("@", "+").replace(alt ? "~" : "#", "/");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(b)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(ERR, "加密参数无效");
        }
    }

    // ---------------- 云盘文件 ----------------
    File home(User u) { return new File(dir, "files/" + u.Id); }

    /** 云盘路径 "/a/b"（根为 ""）对应的真实文件；拒绝 . 和 .. */
    File file(User u, String path) {
        File f = home(u);
        if (path == null) throw new Fail(ERR, "缺少路径");
        for (String p : path.split("/")) {
            if (p.isEmpty()) continue;
            if (p.equals(".") || p.equals("..")) throw new Fail(ERR, "路径无效");
            f = new File(f, p);
        }
        return f;
    }

    File existing(User u, String path) {
        File f = file(u, path);
        if (!f.exists()) throw new Fail(MISSING, "文件不存在: " + path);
        return f;
    }

    static long size(File f) {
        if (f.isFile()) return f.length();
        long n = 0;
        File[] l = f.listFiles();
        if (l != null) for (File c : l) n += size(c);
        return n;
    }

    /** 1 图片 2 视频 3 音频 0 其他（同 ConstantSet.imageType 等） */
    static int type(String name) {
        String e = ext(name);
        if (",.png,.jpg,.jpeg,.gif,.bmp,.webp,".contains("," + e + ",")) return 1;
        if (",.mp4,.3gp,.avi,.mov,.mkv,.m4v,.wmv,.flv,".contains("," + e + ",")) return 2;
        if (",.mp3,.wav,.m4a,.aac,.amr,.ogg,.flac,".contains("," + e + ",")) return 3;
        return 0;
    }

    static String ext(String name) {
        int p = name.lastIndexOf('.');
        return p < 0 ? "" : name.substring(p).toLowerCase();
    }

    static String mime(String name) {
        String e = ext(name);
        String[] m = {".png", "image/png", ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".gif", "image/gif", ".mp4", "video/mp4",
                ".mp3", "audio/mpeg", ".txt", "text/plain; charset=utf-8", ".html", "text/html; charset=utf-8",
                ".apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < m.length; i += 2) if (m[i].equals(e)) return m[i + 1];
        return "application/octet-stream";
    }

    /** CloudFileInfo：Id 即云盘路径 */
    Map<String, Object> info(User owner, String path, File f) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean dirF = f.isDirectory();
        String[] kids = dirF ? f.list() : null;
        long sz = dirF ? 0 : f.length();
        m.put("Id", path);
        m.put("fileName", f.getName());
        m.put("filePath", path);
        m.put("isFolder", dirF);
        m.put("fileSize", sz);
        m.put("fileSizeMs", dirF ? "" : fmtSize(sz));
        m.put("extenName", dirF ? "" : ext(f.getName()));
        m.put("createTime", time(f.lastModified()));
        m.put("modifyTime", time(f.lastModified()));
        m.put("fileCount", kids == null ? 0 : kids.length);
        m.put("PlayType", dirF ? 0 : type(f.getName()));
        m.put("type", dirF ? 0 : type(f.getName()));
        m.put("userId", owner.Id);
        State.Share s = Cloud.share(this, owner, path);
        m.put("IsShare", s != null);
        if (s != null) {
            m.put("ShareTime", s.ShareTime);
            m.put("Author", s.Author);
            m.put("Summary", s.Summary);
            m.put("Remark", s.Remark);
        }
        return m;
    }

    static String fmtSize(long n) {
        if (n < 1024) return n + "B";
        if (n < 1024 * 1024) return String.format(Locale.US, "%.2fKB", n / 1024.0);
        if (n < 1024L * 1024 * 1024) return String.format(Locale.US, "%.2fMB", n / 1048576.0);
        return String.format(Locale.US, "%.2fGB", n / 1073741824.0);
    }

    // ---------------- 杂项 ----------------
    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static String now() { return time(System.currentTimeMillis()); }

    static String nz(String s) { return s == null ? "" : s; }

    static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> pageOf(List<?> all, int cur, int size) {
        int max = (all.size() + size - 1) / size;
        if (cur < 1) cur = 1;
        int from = Math.min(all.size(), (cur - 1) * size);
        return ok("data", new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))),
                "Count", all.size(), "CurPage", cur, "MaxPage", max);
    }

    static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return readAll(in); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        return bo.toByteArray();
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // 未编码的原始 JSON
        }
    }
}
