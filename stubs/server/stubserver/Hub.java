/* Stand-in for the SignalR hub MainHub at https://im-host.example/im/BxSignalR (not the real service).
 * Protocol (used by the client stand-in in stubs/android/microsoft/aspnet/signalr/client):
 *   GET  connect?hub=MainHub&WebId=a~b&UserName=..&CheckCode=..  -> chunked stream of JSON lines:
 *        {"type":"connected","connectionId":".."}, then {"type":"event","hub":"MainHub","method":"ReceiveMessage","args":[MsgStrut]}
 *        and {"type":"ping"} every 20 s;
 *   POST invoke?connectionId=..  body {"hub":"MainHub","method":"SendMessage","args":[MsgStrut]}
 *        -> the message goes to every connection whose WebId list holds MsgStrut.WebId;
 *   POST disconnect?connectionId=..  ends that stream. */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

class Hub {
    static final String CLOSE = "";

    static class Conn {
        String id, userName;
        Set<String> webIds = new HashSet<>();
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
    }

    final StubServer s;
    final Map<String, Conn> conns = new ConcurrentHashMap<>();

    Hub(StubServer s) { this.s = s; }

    void handle(HttpExchange ex, String op) throws IOException {
        Req q = new Req(s, ex, op);
        try {
            if (op.equals("connect")) { connect(ex, q); return; }
            Conn c = conns.get(StubServer.nz(q.query.get("connectionId")));
            if (c == null) { reply(ex, 404, "{\"error\":\"unknown connection\"}"); return; }
            if (op.equals("disconnect")) {
                conns.remove(c.id);
                c.q.offer(CLOSE);
                reply(ex, 200, "{\"ok\":true}");
            } else if (op.equals("invoke") && "SendMessage".equalsIgnoreCase(Req.str(q.j, "method"))
                    && q.j.has("args") && q.j.getAsJsonArray("args").size() == 1) {
                JsonObject m = q.j.getAsJsonArray("args").get(0).getAsJsonObject();
                if (!m.has("ServerTime")) m.addProperty("ServerTime", StubServer.now());
                String line = StubServer.G.toJson(event(m));
                String web = StubServer.nz(Req.str(m, "WebId"));
                int n = 0;
                for (Conn o : conns.values()) if (o.webIds.contains(web)) { o.q.offer(line); n++; }
                reply(ex, 200, "{\"ok\":true,\"delivered\":" + n + "}");
            } else reply(ex, 400, "{\"error\":\"unknown method\"}");
        } finally {
            ex.close();
        }
    }

    static JsonObject event(JsonObject msg) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "event");
        e.addProperty("hub", "MainHub");
        e.addProperty("method", "ReceiveMessage");
        JsonArray a = new JsonArray();
        a.add(msg);
        e.add("args", a);
        return e;
    }

    /** 校验码：AES("<第一个WebId>~<yyyy-MM-dd HH:mm:ss>")，transformUrlSafe 的 alt 形式；时间需在 30 分钟内 */
    void connect(HttpExchange ex, Req q) throws IOException {
        String webId = StubServer.nz(q.query.get("WebId"));
        if (!"MainHub".equalsIgnoreCase(q.query.get("hub"))) { reply(ex, 404, "{\"error\":\"unknown hub\"}"); return; }
        try {
            String[] code = StubServer.dec(q.query.get("CheckCode"), true).split("~", 2);
            long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(code[1]).getTime();
            if (webId.isEmpty() || !code[0].equals(webId.split("~")[0]) || Math.abs(System.currentTimeMillis() - t) > 30 * 60 * 1000)
                throw new Exception();
        } catch (Exception e) {
            reply(ex, 403, "{\"error\":\"bad CheckCode\"}");
            return;
        }
        Conn c = new Conn();
        c.id = UUID.randomUUID().toString();
        c.userName = q.query.get("UserName");
        c.webIds.addAll(Arrays.asList(webId.split("~")));
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        conns.put(c.id, c);
        try {
            String line = "{\"type\":\"connected\",\"connectionId\":\"" + c.id + "\"}";
            while (!line.isEmpty()) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                line = c.q.poll(20, TimeUnit.SECONDS);
                if (line == null) line = "{\"type\":\"ping\"}";
            }
        } catch (Exception e) {
            // 客户端断开
        } finally {
            conns.remove(c.id);
            try { out.close(); } catch (IOException ignored) { }
        }
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
