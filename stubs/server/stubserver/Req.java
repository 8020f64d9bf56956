/* Stand-in backend (not the real service): one request — query, JSON body or multipart parts, token. */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

class Req {
    final HttpExchange ex;
    final Map<String, String> query = new HashMap<>();
    final Map<String, byte[]> parts = new HashMap<>();
    JsonObject j = new JsonObject();
    String token;

    Req(StubServer s, HttpExchange ex, String path) throws IOException {
        this.ex = ex;
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) {
            // param=<JSON> 总在最后，JSON 里可能有 & 和 =
            int p = rq.startsWith("param=") ? 0 : rq.indexOf("&param=") + 1;
            if (p > 0 || rq.startsWith("param=")) {
                query.put("param", StubServer.urlDecode(rq.substring(p + 6)));
                rq = p > 0 ? rq.substring(0, p - 1) : "";
            }
            for (String kv : rq.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) query.put(kv.substring(0, e), StubServer.urlDecode(kv.substring(e + 1)));
            }
        }
        byte[] body = StubServer.readAll(ex.getRequestBody());
        String ct = StubServer.nz(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && m.find()) multipart(body, m.group(1));
        else j = obj(new String(body, StandardCharsets.UTF_8));
        if (query.containsKey("param") && j.size() == 0) j = obj(query.get("param"));
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a == null && parts.containsKey("Authorization")) a = p("Authorization");
        if (a == null && j.has("Authorization")) a = s("Authorization");
        if (a != null) token = a.replaceFirst("^Bearer[ _]?", "").trim();
    }

    static JsonObject obj(String t) {
        try {
            JsonElement e = JsonParser.parseString(t);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private void multipart(byte[] b, String boundary) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = find(b, d, 0);
        while (pos >= 0) {
            int start = pos + d.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            start += 2;
            int hdrEnd = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = find(b, nd, hdrEnd);
            if (hdrEnd < 0 || next < 0) break;
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(b, start, hdrEnd - start, StandardCharsets.UTF_8));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(b, hdrEnd + 4, next));
            pos = next + 2;
        }
    }

    private static int find(byte[] b, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - n.length; i++) {
            for (int k = 0; k < n.length; k++) if (b[i + k] != n[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** multipart 文本字段 */
    String p(String k) {
        byte[] v = parts.get(k);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** JSON 字段（字符串），没有则 null */
    String s(String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    int i(String k, int def) {
        JsonElement e = j.get(k);
        try { return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (Exception x) { return def; }
    }

    boolean b(String k) {
        JsonElement e = j.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** data 数组里的对象 */
    List<JsonObject> data() {
        List<JsonObject> l = new ArrayList<>();
        JsonElement e = j.get("data");
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) l.add(x.getAsJsonObject());
        return l;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
