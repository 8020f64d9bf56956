/* Stand-in for the SignalR Java client's microsoft.aspnet.signalr.client.SignalRFuture:
 * a result that arrives later; done/onError callbacks run on arrival (or at once if it already came). */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SignalR client's SignalRFuture, which implements java.util.concurrent.Future, this
 * stub has no get, cancel or isDone, so a result can only be taken through done and onError
 * callbacks.
 */
public class SignalRFuture<V> {
    private final List<Action<V>> doneList = new ArrayList<Action<V>>();
    private final List<ErrorCallback> errorList = new ArrayList<ErrorCallback>();
    private boolean finished;
    private V result;
    private Throwable error;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!finished) { doneList.add(action); return this; }
        }
        if (error == null) runDone(action);
        return this;
    }

    public SignalRFuture<V> onError(ErrorCallback callback) {
        synchronized (this) {
            if (!finished) { errorList.add(callback); return this; }
        }
        if (error != null) callback.onError(error);
        return this;
    }

    public void setResult(V value) {
        synchronized (this) {
            if (finished) return;
            finished = true;
            result = value;
        }
        for (Action<V> a : doneList) runDone(a);
    }

    public void triggerError(Throwable t) {
        synchronized (this) {
            if (finished) return;
            finished = true;
            error = t;
        }
        for (ErrorCallback c : errorList) c.onError(t);
    }

    private void runDone(Action<V> a) {
        try {
            a.run(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
