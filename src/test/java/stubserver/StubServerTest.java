/*
 * Talks to StubServer over HTTPS and SignalR in the same way as the app, checking the errCode
 * values for registration, login, chunked upload and download, recycle moves, shares, links,
 * follows and hub delivery. The server is started once before the class. Each test makes fresh
 * accounts with phone and newUser, so tests share no users. JSON requests go through post and
 * multipart requests through form, both built on open and read. Phones, passwords and check codes
 * pass through enc first. Hub connections made by hub are recorded in the static OPEN list so the
 * hub test can stop them.
 */
package stubserver;

import static org.junit.Assert.*;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import microsoft.aspnet.signalr.client.hubs.*;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.*;

/** The stand-in server through its real HTTPS end points (hosts file and truststore from stubs/). */
public class StubServerTest {
    /**
     * Path of the recycle folder, used both as a move destination and as a folder to list.
     */
    static final String RECYCLE = "/2896bd79f2bacd1379bfbd91a139b6ca";

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass public static void up() { StubServer.startOnce(); }

    @Test public void registerLoginUserInfo() throws Exception {
        // One phone is walked through the codes: 100 for the SMS request, 105 for a wrong check
        // number, 100 with the server's code, 106 for a second SMS request once registered, 104
        // for a wrong password, and 103 for an unknown token.
        String phone = phone();
        assertEquals(100, code(post("TokenAuth/getMySms.aspx", null, "{\"phone\":\"" + enc(phone, false) + "\",\"type\":0}")));
        String reg = "{\"name\":\"" + phone + "\",\"myName\":\"新人\",\"password\":\"" + enc("pw1", false) + "\",\"phone\":\"" + phone + "\",\"checkNumber\":\"%s\"}";
        assertEquals(105, code(post("SysPerson/myRegist.aspx", null, String.format(reg, "000000x"))));
        // StubServer.smsCode gives the code the server expects for that phone, so no message has
        // to be received.
        assertEquals(100, code(post("SysPerson/myRegist.aspx", null, String.format(reg, StubServer.smsCode(phone)))));
        assertEquals(106, code(post("TokenAuth/getMySms.aspx", null, "{\"phone\":\"" + enc(phone, false) + "\",\"type\":0}")));
        assertEquals(104, code(post("TokenAuth/getAuthToken.aspx", null, "{\"name\":\"" + phone + "\",\"password\":\"" + enc("bad", false) + "\"}")));
        JsonObject info = post("SysPerson/getUserInfo.aspx", login(phone, "pw1"), "").getAsJsonObject("data");
        assertEquals(phone, info.get("Name").getAsString());
        assertEquals("新人", info.get("MyName").getAsString());
        assertEquals(103, code(post("SysPerson/getUserInfo.aspx", "nope", "")));
    }

    @Test public void chunkedUploadThenDownloadFromOffset() throws Exception {
        String t = newUser()[0];
        // 2500 bytes from a fixed seed go up in three parts; Math.min trims the last slice, giving
        // 1000, 1000 and 500 bytes with dataIndex 0, 1 and 2.
        byte[] data = new byte[2500];
        new Random(1).nextBytes(data);
        for (int i = 0; i < 3; i++) {
            byte[] chunk = Arrays.copyOfRange(data, i * 1000, Math.min(2500, i * 1000 + 1000));
            assertEquals("100", new String(form("Selffile/upLoadFile.aspx", "Authorization", "Bearer " + t, "upType", "html5", "fileName", "big.bin",
                    "destPath", "/up", "fileSize", "2500", "unitSize", "1000", "curDataSize", "" + chunk.length, "dataIndex", "" + i, "file", chunk)));
        }
        // Downloading with dataIndex 700 must return bytes 700 to 2499 (1800 in all), so for
        // downloads the index is a byte offset into the stored file.
        assertArrayEquals(Arrays.copyOfRange(data, 700, 2500), form("Selffile/downLoadFile.aspx", "Authorization", "Bearer " + t,
                "fileName", "big.bin", "filePath", "/up/big.bin", "dataIndex", "700"));
        // A declared size of 3000000000, beyond int range, is refused with 102 while only 3 bytes
        // are actually sent.
        assertEquals("102", upload(t, "/up", "huge.bin", "3000000000"));
    }

    @Test public void moveToRecycleAndRestore() throws Exception {
        String t = newUser()[0];
        assertEquals(100, code(post("Selffile/newFolder.aspx", t, "{\"fileName\":\"a\",\"filePath\":\"/a\"}")));
        // Passing null for the size declares 3 bytes, matching the body upload sends.
        assertEquals("100", upload(t, "/a", "x.txt", null));
        String move = "{\"data\":[{\"filePath\":\"%s\"}],\"destFolder\":\"%s\"}";
        // After moving to RECYCLE, /a is empty and the file is listed under the recycle path;
        // moving it back restores it under its name.
        assertEquals(100, code(post("Selffile/moveFiles.aspx", t, String.format(move, "/a/x.txt", RECYCLE))));
        assertEquals(0, list(t, "/a").size());
        assertEquals(RECYCLE + "/x.txt", list(t, RECYCLE).get(0).getAsJsonObject().get("filePath").getAsString());
        assertEquals(100, code(post("Selffile/moveFiles.aspx", t, String.format(move, RECYCLE + "/x.txt", "/a"))));
        assertEquals("x.txt", list(t, "/a").get(0).getAsJsonObject().get("fileName").getAsString());
        // Moving a file into the folder it is already in gives 108, and moving a file that does
        // not exist gives 107.
        assertEquals(108, code(post("Selffile/moveFiles.aspx", t, String.format(move, "/a/x.txt", "/a"))));
        assertEquals(107, code(post("Selffile/moveFiles.aspx", t, String.format(move, "/a/none.txt", RECYCLE))));
    }

    @Test public void shareAndLinkListing() throws Exception {
        // Each array is {token, userId}; b only reads what a shares.
        String[] a = newUser(), b = newUser();
        post("Selffile/newFolder.aspx", a[0], "{\"fileName\":\"s\",\"filePath\":\"/s\"}");
        upload(a[0], "/s", "p.txt", null);
        // User a shares folder /s; the Id sent for the share is the folder path itself.
        assertEquals(100, code(post("ShareFile/setShareFile.aspx", a[0], "{\"Id\":\"/s\",\"filePath\":\"/s\",\"isFolder\":true,\"IsShare\":true,\"Remark\":\"r\"}")));
        String q = "{\"folder\":\"%s\",\"userId\":\"" + a[1] + "\"}";
        // An empty folder lists a's shared roots as b sees them, and folder /s lists the files
        // inside the share.
        assertEquals("/s", post("ShareFile/getUserShareFiles.aspx", b[0], String.format(q, "")).getAsJsonArray("data").get(0).getAsJsonObject().get("Id").getAsString());
        assertEquals("p.txt", post("ShareFile/getUserShareFiles.aspx", b[0], String.format(q, "/s")).getAsJsonArray("data").get(0).getAsJsonObject().get("fileName").getAsString());
        // A link holding one file reports Count 1. Its public .wlfl file, fetched without a token,
        // mentions the file name.
        assertEquals(100, code(post("LinkFile/newLink.aspx", a[0], "{\"LinkTitle\":\"L\",\"data\":[{\"FileId\":\"/s/p.txt\"}]}")));
        JsonObject link = post("LinkFile/getLinkList.aspx", a[0], "").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(1, link.get("Count").getAsInt());
        assertTrue(new String(read(open("file/" + link.get("LinkId").getAsString() + ".wlfl", null)), "UTF-8").contains("p.txt"));
    }

    @Test public void followAndGroupMove() throws Exception {
        String[] a = newUser(), b = newUser();
        String follow = "{\"followUserGroupID\":\"\",\"followUserID\":\"" + b[1] + "\"}";
        assertEquals(100, code(post("SelfFollowUser/newFollowUser.aspx", a[0], follow)));
        // Following the same user a second time gives 106.
        assertEquals(106, code(post("SelfFollowUser/newFollowUser.aspx", a[0], follow)));
        assertEquals(100, code(post("SelfFollowUser/newUserGroupFolder.aspx", a[0], "{\"parentID\":\"\",\"userGroupName\":\"G\"}")));
        // The new group is read as the first entry at a's top level, before b is moved into it.
        String g = users(a[0], "").get(0).getAsJsonObject().get("Id").getAsString();
        // groupFlag false marks the moved entry as a user. Afterwards b is inside g, and the top
        // level holds only one entry, the group.
        assertEquals(100, code(post("SelfFollowUser/moveFollowUsers.aspx", a[0], "{\"followUserGroupID\":\"" + g + "\",\"data\":[{\"followUserID\":\"" + b[1] + "\",\"groupFlag\":false}]}")));
        assertEquals(b[1], users(a[0], g).get(0).getAsJsonObject().get("UserID").getAsString());
        assertEquals(1, users(a[0], "").size());
    }

    /**
     * Its public field names must match the message keys, because the hub proxy deserializes each
     * received message into this class.
     */
    public static class Msg { public String WebId, MsgCode; }

    @Test public void hubDeliversOnlyToConnectionsHoldingTheWork() throws Exception {
        // The nanoTime suffix makes w unique per run. Connection a registers "x~w", b registers
        // "wb" (w with a suffix), and c is an unrelated sender, so only a's WebId list holds w
        // exactly.
        String w = "w" + System.nanoTime();
        BlockingQueue<Msg> qa = new LinkedBlockingQueue<>(), qb = new LinkedBlockingQueue<>();
        hub("x~" + w, qa);
        hub(w + "b", qb);
        HubProxy c = hub("other", null);
        Msg m = new Msg();
        m.WebId = w;
        m.MsgCode = "hello";
        CountDownLatch sent = new CountDownLatch(1);
        // c's SendMessage call must complete; then qa must get the message within 10 seconds and
        // qb must get nothing within 1, so a prefix match does not count.
        c.invoke("SendMessage", m).done(v -> sent.countDown());
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        assertEquals("hello", qa.poll(10, TimeUnit.SECONDS).MsgCode);
        assertNull(qb.poll(1, TimeUnit.SECONDS));
        // Every recorded connection is stopped before the refusal check; OPEN itself is not
        // cleared.
        for (HubConnection h : OPEN) h.stop();
        CountDownLatch refused = new CountDownLatch(1);
        // A connection whose CheckCode is "bad" must fail to start and report it through onError.
        new HubConnection("https://im-host.example/im/BxSignalR", "WebId=" + w + "&UserName=u&CheckCode=bad", false, null)
                .start().onError(e -> refused.countDown());
        assertTrue(refused.await(10, TimeUnit.SECONDS));
    }

    // ---- helpers ----
    static final List<HubConnection> OPEN = new ArrayList<>();

    static HubProxy hub(String webIds, BlockingQueue<Msg> q) throws Exception {
        // The check code encrypts the first ~-separated WebId plus the current local time as
        // yyyy-MM-dd HH:mm:ss, using the ~ alphabet; for "x~w" only "x" and the time are
        // encrypted.
        String check = enc(webIds.split("~")[0] + "~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), true);
        HubConnection h = new HubConnection("https://im-host.example/im/BxSignalR", "WebId=" + webIds + "&UserName=测试&CheckCode=" + check, false, null);
        HubProxy p = h.createHubProxy("MainHub");
        // Recorded in OPEN so the calling test can stop it later.
        OPEN.add(h);
        // The handler is registered before start, so it is in place as soon as the connection is
        // up; a null queue makes a send-only connection.
        if (q != null) p.on("ReceiveMessage", q::add, Msg.class);
        CountDownLatch up = new CountDownLatch(1);
        // Waits up to 10 seconds for the connection; a timeout fails the assertion.
        h.start().done(v -> up.countDown());
        assertTrue(up.await(10, TimeUnit.SECONDS));
        return p;
    }

    /**
     * "139" plus 8 zero-padded digits of the microsecond clock modulo 100000000; for example 12345
     * gives 13900012345. Two calls within the same microsecond would give the same phone.
     */
    static String phone() { return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000); }

    /** {token, userId} of a freshly registered user */
    static String[] newUser() throws Exception {
        String phone = phone();
        // The codes of these two calls are not checked; a failed registration shows up when login
        // reads data.accessToken.
        post("TokenAuth/getMySms.aspx", null, "{\"phone\":\"" + enc(phone, false) + "\",\"type\":0}");
        post("SysPerson/myRegist.aspx", null, "{\"name\":\"" + phone + "\",\"myName\":\"u" + phone + "\",\"password\":\"" + enc("pw", false)
                + "\",\"phone\":\"" + phone + "\",\"checkNumber\":\"" + StubServer.smsCode(phone) + "\"}");
        String t = login(phone, "pw");
        // The second element is the user's Id as returned by getUserInfo for the new token.
        return new String[]{t, post("SysPerson/getUserInfo.aspx", t, "").getAsJsonObject("data").get("Id").getAsString()};
    }

    static String login(String phone, String pw) throws Exception {
        return post("TokenAuth/getAuthToken.aspx", null, "{\"name\":\"" + phone + "\",\"password\":\"" + enc(pw, false) + "\"}")
                .getAsJsonObject("data").get("accessToken").getAsString();
    }

    static String upload(String t, String dest, String name, String size) throws IOException {
        // Always sends the 3-byte body "abc" with isSaveData 1. size changes only the declared
        // fileSize, which lets a large value test the server's size check without sending that
        // much data.
        return new String(form("Selffile/upLoadFile.aspx", "Authorization", "Bearer " + t, "upType", "flash", "fileName", name, "destPath", dest,
                "fileSize", size == null ? "3" : size, "isSaveData", "1", "file", "abc".getBytes()));
    }

    static JsonArray list(String t, String folder) throws IOException {
        return post("Selffile/getFolderFiles.aspx", t, "{\"folder\":\"" + folder + "\",\"search\":\"\",\"order\":0,\"orderType\":\"ASC\"}").getAsJsonArray("data");
    }

    static JsonArray users(String t, String group) throws IOException {
        return post("SelfFollowUser/getFolderUsers.aspx", t, "{\"followUserGroupID\":\"" + group + "\",\"search\":\"\"}").getAsJsonArray("data");
    }

    static int code(JsonObject o) { return o.get("errCode").getAsInt(); }

    static JsonObject post(String path, String token, String json) throws IOException {
        HttpURLConnection c = open(path, token);
        c.setRequestProperty("Content-Type", "application/json");
        // Writing the body needs doOutput, which open sets for every path not ending in .wlfl;
        // read then sends the request and checks for status 200.
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(read(c), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] form(String path, Object... kv) throws IOException {
        MultipartEntityBuilder b = MultipartEntityBuilder.create();
        // kv alternates names and values. byte[] values become binary parts with file name "f",
        // and every other value is cast to String, so a non-String value throws ClassCastException
        // and an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof byte[]) b.addBinaryBody((String) kv[i], (byte[]) kv[i + 1], ContentType.APPLICATION_OCTET_STREAM, "f");
            else b.addTextBody((String) kv[i], (String) kv[i + 1], ContentType.create("text/plain", "UTF-8"));
        HttpEntity e = b.build();
        // No header token here; callers pass Authorization as a form field instead.
        HttpURLConnection c = open(path, null);
        // The multipart content type carries the part boundary, so it has to come from the built
        // entity.
        c.setRequestProperty("Content-Type", e.getContentType().getValue());
        e.writeTo(c.getOutputStream());
        return read(c);
    }

    static HttpURLConnection open(String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.cloudshare.example/" + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // With doOutput off, HttpURLConnection sends a GET for .wlfl files; every other path
        // writes a body and is sent as a POST.
        c.setDoOutput(!path.endsWith(".wlfl"));
        return c;
    }

    static byte[] read(HttpURLConnection c) throws IOException {
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return StubServer.readAll(c.getInputStream());
    }

    /** Same as CryptoUtil.encryptWithDefaultKey + transformUrlSafe(true, v, alt) */
    static String enc(String s, boolean alt) throws Exception {
        // AES/ECB with PKCS5 padding, then Base64 with "=", "+" and "/" replaced by "_", "@" and
        // either "~" (alt, used for hub check codes) or "#" (used for JSON fields).
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes("utf-8"), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes("utf-8"))).replace("=", "_").replace("+", "@").replace("/", alt ? "~" : "#");
    }
}
