/*
 * Runs an AndServer HTTP server inside an Android service. The server serves the "web" assets
 * folder, sends "/downhandler" requests to DownHandler and applies an HTTP cache filter. The
 * static startServer and stopServer methods drive the service through one cached Intent. The
 * service builds the server in onCreate, starts it in onStartCommand and shuts it down in
 * onDestroy. The listener stores the run state and host address in static fields for getStatus and
 * getAddress, and posts STATUS_RUN, STATUS_STOP or STATUS_ERR to the Handler registered through
 * setHandler.
 */
package com.dravitix.httpserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.dravitix.httpserver.handler.DownHandler;
import com.dravitix.httpserver.util.NetUtils;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.filter.HttpCacheFilter;
import com.yanzhenjie.andserver.website.AssetsWebsite;

import java.util.concurrent.TimeUnit;

public class CoreService extends Service {
    public static int SERVER_PORT = 8080;
    public static int START_ALL = 0;
    public static int START_ANDSERVER = 1;
    public static int START_FILEOBSERVER = 2;
    public static int STATUS_RUN = 300;
    public static int STATUS_STOP = 301;
    public static int STATUS_ERR = 302;
    /**
     * Static and possibly null: when no Handler is registered, listener events still update
     * serverStatus and hostAddress but no message is posted.
     */
    private static Handler mHandler;
    private static boolean serverStatus = false;
    private static String hostAddress = "";
    private static Intent runService = null;
    /**
     * Set by startServer before startService. onStartCommand starts the server only when this is
     * START_ALL (0) or START_ANDSERVER (1), so START_FILEOBSERVER (2) leaves it stopped.
     */
    private static int startType = START_ALL;
    private Server andServer = null;
    private FileObserver newFileObserver = null;
    private Server.ServerListener mListener = new Server.ServerListener() {
        @Override
        public void onStarted() {
            serverStatus = true;
            // The address comes from the server's bound address, so getAddress returns it only
            // while the server is running and an empty string otherwise.
            hostAddress = andServer.getInetAddress().getHostAddress();
            if (mHandler != null) {
                Message m = mHandler.obtainMessage(STATUS_RUN, hostAddress);
                mHandler.sendMessage(m);
            }
        }

        @Override
        public void onStopped() {
            serverStatus = false;
            hostAddress = "";
            if (mHandler != null) {
                Message m = mHandler.obtainMessage(STATUS_STOP);
                mHandler.sendMessage(m);
            }
        }

        @Override
        public void onError(Exception e) {
            serverStatus = false;
            hostAddress = "";
            if (mHandler != null) {
                // The exception message travels as the message object and may be null.
                Message m = mHandler.obtainMessage(STATUS_ERR, e.getMessage());
                mHandler.sendMessage(m);
            }
        }
    };

    //覆盖Android系统的服务初始化函数onCreate()
    //在服务创建时执行该函数，构建AndServer服务器。
    @Override
    public void onCreate() {
        // The server is built once for each service instance, and the local IP address is read
        // only at this point.
        andServer = AndServer.serverBuilder()
            .inetAddress(NetUtils.getLocalIPAddress()).port(SERVER_PORT).timeout(10,
                TimeUnit.SECONDS).website(new
                AssetsWebsite(getAssets(), "web")).registerHandler("/downhandler",
                new DownHandler()).filter(new

                HttpCacheFilter()).listener(mListener)
            .build();
    }

    //覆盖Android系统的服务时间执行函数：onStartCommend()函数
    //该函数在服务启动时执行。当多次执行startService()函数时，就会多次执行该函数
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (andServer != null) {
            // The isRunning check keeps repeated startService calls, which each reach this method,
            // from starting the server twice.
            if (!andServer.isRunning() && startType < START_FILEOBSERVER) {
                andServer.startup();
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (andServer != null) {
            if (andServer.isRunning()) andServer.shutdown();
        }
        // Cleared directly so that getStatus reports false as soon as the service is destroyed,
        // whatever the timing of the listener's onStopped.
        serverStatus = false;
    }

    //启动Service服务
    public static void startServer(Context context, int type) {
        startType = type;
        // The Intent is reused so that stopServer targets the same component; stopServer does
        // nothing if startServer has not run since the process began.
        if (runService == null) {
            runService = new Intent(context, CoreService.class);
        }
        context.startService(runService);
    }

    //停止Service服务。
    public static void stopServer(Context context) {
        if (runService != null) {
            context.stopService(runService);
        }
    }

    public static void setHandler(Handler h) {
        mHandler = h;
    }

    public static String getAddress() {
        return hostAddress;
    }

    public static boolean getStatus() {
        return serverStatus;
    }

    //Android系统中的服务启动的另外一种方式：bindService()绑定服务
    //本服务不支持绑定，返回null
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
