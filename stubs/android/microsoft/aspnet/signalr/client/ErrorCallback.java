/* Stand-in for the SignalR Java client's microsoft.aspnet.signalr.client.ErrorCallback. */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
