/* Stand-in for the SignalR Java client's microsoft.aspnet.signalr.client.Action (talks to the project's stand-in hub). */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
