/* Stand-in for the SignalR Java client's microsoft.aspnet.signalr.client.hubs.HubConnection.
 * It talks to the project's stand-in hub (stubs/server/stubserver/Hub.java) over HTTPS:
 * GET <url>/connect?hub=..&<query string> is a long-lived stream of JSON lines ("connected" with the
 * connection id, then "event" lines for ReceiveMessage etc., "ping" every 20 s);
 * POST <url>/invoke?connectionId=.. calls a hub method; POST <url>/disconnect?connectionId=.. ends it. */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubConnection {
    static final Gson GSON = new Gson();
    private final String url;
    private final Logger logger;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<String, HubProxy>();
    private volatile String queryString;
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile String connectionId;
    private volatile HttpURLConnection stream;
    private volatile int generation;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        String u = url.replaceAll("/+$", "");
        this.url = useDefaultUrl ? u + "/signalr" : u;
        this.queryString = queryString;
        this.logger = logger;
    }

    /**
     * The SignalR client throws when a proxy is created on a connection that is not Disconnected;
     * this stub accepts it at any time, but a proxy added after start is only named in the hub
     * list of the next start's connect request.
     */
    public HubProxy createHubProxy(String hubName) {
        HubProxy p = new HubProxy(this, hubName);
        proxies.put(hubName.toLowerCase(), p);
        return p;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public ConnectionState getState() {
        return state;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        final int gen;
        synchronized (this) {
            gen = ++generation;
            state = ConnectionState.Connecting;
            connectionId = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(gen, future);
            }
        }, "signalr-stream").start();
        return future;
    }

    public void stop() {
        final String id;
        final HttpURLConnection c;
        synchronized (this) {
            generation++;
            state = ConnectionState.Disconnected;
            id = connectionId;
            connectionId = null;
            c = stream;
            stream = null;
        }
        log("stopped");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (id != null) post("/disconnect?connectionId=" + enc(id), "");
                } catch (Exception ignored) {
                }
                if (c != null) c.disconnect();
            }
        }, "signalr-stop").start();
    }

    private void read(int gen, SignalRFuture<Void> future) {
        HttpURLConnection c = null;
        try {
            StringBuilder hubs = new StringBuilder();
            for (HubProxy p : proxies.values()) hubs.append(hubs.length() == 0 ? "" : ",").append(p.hubName);
            StringBuilder q = new StringBuilder();
            for (String kv : (queryString == null ? "" : queryString).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.append('&').append(enc(kv.substring(0, e))).append('=').append(enc(kv.substring(e + 1)));
            }
            c = (HttpURLConnection) new URL(url + "/connect?hub=" + enc(hubs.toString()) + q).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            synchronized (this) {
                if (gen != generation) return;
                stream = c;
            }
            if (c.getResponseCode() != 200) throw new IOException("hub refused the connection: HTTP " + c.getResponseCode());
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            for (String line; (line = r.readLine()) != null && gen == generation; ) {
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                String type = o.get("type").getAsString();
                if (type.equals("connected")) {
                    synchronized (this) {
                        if (gen != generation) break;
                        connectionId = o.get("connectionId").getAsString();
                        state = ConnectionState.Connected;
                    }
                    log("connected " + connectionId);
                    future.setResult(null);
                } else if (type.equals("event")) {
                    HubProxy p = proxies.get(o.get("hub").getAsString().toLowerCase());
                    if (p != null) p.dispatch(o.get("method").getAsString(), o.getAsJsonArray("args"));
                }
            }
            throw new IOException("hub stream ended");
        } catch (Exception e) {
            // This stub never enters Reconnecting: any read error, or the end of the stream, marks
            // the connection Disconnected and nothing restarts it, whereas the SignalR client
            // tries to reconnect on its own after losing its transport.
            boolean current;
            synchronized (this) {
                current = gen == generation;
                if (current) {
                    state = ConnectionState.Disconnected;
                    connectionId = null;
                    stream = null;
                }
            }
            if (current) log("connection lost: " + e);
            future.triggerError(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    SignalRFuture<Void> invoke(String hubName, String method, Object[] args) {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        final String id = connectionId;
        if (id == null || state != ConnectionState.Connected) {
            future.triggerError(new IllegalStateException("not connected"));
            return future;
        }
        JsonObject body = new JsonObject();
        body.addProperty("hub", hubName);
        body.addProperty("method", method);
        body.add("args", args == null ? new JsonArray() : GSON.toJsonTree(args));
        final String json = body.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = post("/invoke?connectionId=" + enc(id), json);
                    if (code != 200) throw new IOException("invoke failed: HTTP " + code);
                    future.setResult(null);
                } catch (Exception e) {
                    future.triggerError(e);
                }
            }
        }, "signalr-invoke").start();
        return future;
    }

    private int post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream o = c.getOutputStream();
            o.write(body.getBytes("UTF-8"));
            o.close();
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    void log(String message) {
        if (logger != null) logger.log(message, LogLevel.Information);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
