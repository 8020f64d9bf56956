/* Stand-in for the SignalR Java client's microsoft.aspnet.signalr.client.hubs.HubProxy
 * (see HubConnection for the protocol of the project's stand-in hub). */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection connection;
    final String hubName;
    private final Map<String, List<Object[]>> handlers = new ConcurrentHashMap<String, List<Object[]>>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    /** 事件 eventName 到达时，把第一个参数按 parameter1 类型解析后交给 handler */
    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> parameter1) {
        String k = eventName.toLowerCase();
        if (!handlers.containsKey(k)) handlers.put(k, new CopyOnWriteArrayList<Object[]>());
        handlers.get(k).add(new Object[]{handler, parameter1});
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.invoke(hubName, method, args);
    }

    @SuppressWarnings("unchecked")
    void dispatch(String method, JsonArray args) {
        List<Object[]> l = handlers.get(method.toLowerCase());
        if (l == null) return;
        for (Object[] h : l) {
            try {
                Object value = args.size() > 0 ? HubConnection.GSON.fromJson(args.get(0), (Class<Object>) h[1]) : null;
                ((SubscriptionHandler1<Object>) h[0]).run(value);
            } catch (Exception e) {
                connection.log("handler for " + method + " failed: " + e);
            }
        }
    }
}
