/*
 * Tests InstantService, which keeps a SignalR hub connection for the logged-in user and turns hub
 * messages about that user's works into notifications, launcher badges and webinfo rows. Before
 * each test the login starts the service; the test builds it from the recorded intent, waits for
 * its first connected log, and opens a second HubConnection as another web user. send posts
 * SendMessage through the hub's HTTP invoke endpoint and reads how many connections got it, so 0
 * or 1 shows whether the service listens for that work. NetworkUp answers the connectivity check,
 * and destroyService waits for the service's background threads to end.
 */
package com.dravitix.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CryptoUtil;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TabZeroActivity;
import com.dravitix.TestSupport;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.signalr.InstantService;
import com.dravitix.signalr.WebInfoProvider;
import com.dravitix.webhtml.MyWorksActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import microsoft.aspnet.signalr.client.hubs.HubConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesTest.NetworkUp.class)
public class MessagesTest {
    /**
     * Hub address for sender and for the HTTP invoke calls in send.
     */
    static final String HUB = "https://im-host.example/im/BxSignalR";

    /** The service's monitor asks an outside program to ping www.baidu.com; here the network simply answers. */
    @Implements(ConnectivityUtil.class)
    public static class NetworkUp {
        @Implementation
        protected static boolean ping(String host) {
            return true;
        }
    }

    MainActivity main;
    /**
     * Replaced by a new controller when a test rebuilds the service.
     */
    ServiceController<InstantService> service;
    HubConnection sender;
    boolean stopped;
    /** Pool threads that earlier tests left behind, waiting for a main looper that is gone. */
    int stuck;
    /**
     * Cast to reach getActiveCount and the queue, which destroyService watches.
     */
    final ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.threadPool;

    @Before
    public void logInAndStartTheService() throws Exception {
        // Logs are cleared first so connections() counts only this test's connections.
        ShadowLog.reset();
        // Active pool threads are counted before anything starts, so destroyService waits only for
        // the threads this test started.
        stuck = pool.getActiveCount();
        main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        // Login starts the service without waiting, so the test waits for the start to be recorded
        // before building the service with start id 1.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        service = Robolectric.buildService(InstantService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        TestSupport.idleUntil(() -> connections() == 1);
        // 另一个连接（它自己的作品列表里没有这些作品）发消息
        String check = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey("other~"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())), true);
        sender = new HubConnection(HUB, "WebId=other&UserName=李四&CheckCode=" + check, false, null);
        sender.createHubProxy("MainHub");
        sender.start();
        // Waits until the hub has given sender a connection id, which send needs for its invoke
        // URL.
        TestSupport.idleUntil(() -> sender.getConnectionId() != null);
    }

    /** The system ends the service; its monitor task ends at its next 20 s check. */
    void destroyService() {
        if (stopped) return;
        stopped = true;
        service.destroy();
        // Waits until the pool is back to the threads active before the test and nothing is
        // queued.
        TestSupport.idleUntil(() -> pool.getActiveCount() <= stuck && pool.getQueue().isEmpty());
    }

    @After
    public void stopEverything() {
        // The sender is stopped first, then the service, unless the test body already destroyed
        // it.
        sender.stop();
        destroyService();
    }

    /** How many times the service's hub connection has come up. */
    static long connections() {
        // Each successful hub connection logs a connected entry under this tag, so a count of 2
        // means the service connected a second time.
        return ShadowLog.getLogsForTag("连接信息").stream().filter(l -> l.msg.startsWith("connected")).count();
    }

    /** SendMessage from the other connection; returns how many connections the hub handed it to. */
    int send(String webId, String title, String text) throws Exception {
        // Builds {"hub":"MainHub","method":"SendMessage","args":[{WebId,WebTitle,MsgCode}]} and
        // posts it as UTF-8 under sender's connection id; the reply's delivered field is the
        // count, 0 when no connection listens for that WebId.
        JsonObject m = new JsonObject();
        m.addProperty("WebId", webId);
        m.addProperty("WebTitle", title);
        m.addProperty("MsgCode", text);
        JsonObject body = new JsonObject();
        body.addProperty("hub", "MainHub");
        body.addProperty("method", "SendMessage");
        body.add("args", new com.google.gson.JsonArray());
        body.getAsJsonArray("args").add(m);
        HttpURLConnection c = (HttpURLConnection) new URL(HUB + "/invoke?connectionId=" + sender.getConnectionId()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes("UTF-8"));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject().get("delivered").getAsInt();
    }

    static List<Notification> notifications() {
        // Every notification currently posted through the shadowed NotificationManager.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** What the launcher was told to show on the app's icon. */
    static List<Intent> badges() {
        // Filters all broadcasts sent so far by the badge action.
        List<Intent> l = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) l.add(i);
        return l;
    }

    /** Row 001 of webinfo, as the app's provider gives it. */
    static Cursor webinfo() {
        // Queries the whole provider and moves to the first row; the assertion fails when the
        // table is empty.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(WebInfoProvider.contentUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void aMessageForOneOfMyWorksBecomesANotificationAndABadge() throws Exception {
        // 桌面（启动器）接收角标广播
        ResolveInfo launcher = new ResolveInfo();
        // A launcher that resolves the badge action is registered, so a package-manager lookup for
        // that action finds a receiver.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.Badges";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        // w10203 is not among this user's works, so nothing receives it; w10201 is, so exactly one
        // connection does.
        assertEquals(0, send("w10203", "花开时节", "不是我的作品"));
        assertEquals(1, send("w10201", "春天的海边", "<p>拍得真好&nbsp;<br/>想去</p>"));
        TestSupport.idleUntil(() -> notifications().size() > 0);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("春天的海边", shadowOf(n).getContentTitle());
        // HTML tags and &nbsp; are stripped from the message: the paragraph and the line break
        // vanish, and the two text parts join.
        assertEquals("拍得真好想去", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebBrowsActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens WebBrowsActivity on the work's show page, which is
        // showPageUrl followed by the web id.
        assertEquals(HttpApi.showPageUrl + "w10201", tap.getStringExtra("URL"));

        TestSupport.idleUntil(() -> badges().size() > 0);
        // One unread message gives badge count 1, and the webinfo row records the user, the work
        // and msgcount 1.
        assertEquals(1, badges().get(0).getIntExtra("badge_count", 0));
        Cursor row = webinfo();
        assertEquals("张三", row.getString(row.getColumnIndex("username")));
        assertEquals("w10201", row.getString(row.getColumnIndex("webid")));
        assertEquals(1, row.getInt(row.getColumnIndex("msgcount")));

        // 两个表情之间的字留着
        assertEquals(1, send("w10201", "春天的海边", "<p>好<img src=\"a.gif\"/>看<img src=\"b.gif\"/></p>"));
        // Each img tag becomes the [表情符] marker and the text between the tags stays, so the
        // notification with this title ends up as 好[表情符]看[表情符].
        TestSupport.idleUntil(() -> "好[表情符]看[表情符]".equals(shadowOf(titled("春天的海边")).getContentText()));
    }

    @Test
    public void aFirstConnectionTheHubRefusesIsTriedAgain() throws Exception {
        service.destroy();
        // 手机时钟差了两小时：校验码被拒
        AppState.database.execSQL("update webinfo set timevalue=? where id='001'", new Object[] { 2 * 3600 * 1000L });
        service = Robolectric.buildService(InstantService.class, new Intent(main, InstantService.class)).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> !ShadowLog.getLogsForTag("连接错误").isEmpty());
        // 时钟对好后，监测线程在下一个检查点重连
        AppState.database.execSQL("update webinfo set timevalue=0 where id='001'");
        // With the offset back at 0, the second connected log shows the retry worked, and the
        // message reaches the service again.
        TestSupport.idleUntil(() -> connections() == 2);
        assertEquals(1, send("w10201", "春天的海边", "又连上了"));
    }

    static Notification titled(String title) {
        // First notification with that content title, or null when none is posted.
        for (Notification n : notifications()) if (title.equals(shadowOf(n).getContentTitle())) return n;
        return null;
    }

    /** Waits until no loading dialog is showing. */
    static void loaded() {
        TestSupport.idleUntil(() -> {
            // Only Loading dialogs that are still showing keep the wait going.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Loading && d.isShowing()) return false;
            return true;
        });
    }

    /** 我的作品 from the home list header: in tab tabId, ticks the first work (it must be called title), presses action and confirms. */
    void works(int tabId, String title, int action) throws Exception {
        // The home list is MainActivity's first fragment; an ACTION_UP touch at (1, 1) on its
        // works panel is what opens MyWorksActivity here.
        TabZeroActivity home = (TabZeroActivity) main.getSupportFragmentManager().getFragments().get(0);
        home.getView().findViewById(R.id.tab00_works_panel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        loaded();
        works.findViewById(tabId).performClick();
        loaded();
        ListView l = (ListView) works.findViewById(R.id.myworks_listview);
        // The first row must be the given work; its checkbox is ticked, the action is pressed, and
        // the confirm dialog is accepted.
        assertEquals(title, ((DataBean.WebInfo) l.getAdapter().getItem(0)).Title);
        ((CheckBox) l.getAdapter().getView(0, null, l).findViewById(R.id.tab00_header_checka)).performClick();
        works.findViewById(action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_positiveButton).performClick();
    }

    /** The next start of the service, once the new work list has come back from the server. */
    static Intent restart() {
        // Waits for the service start that follows the server's new work list; conn_restart marks
        // it as a reconnect rather than a first start.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(i.getBooleanExtra("conn_restart", false));
        return i;
    }

    @Test
    public void noNotificationWhileThatPageIsOpenRestartTakesTheNewListLogOutDisconnects() throws Exception {
        // 服务自己的客户端接口：500 登记一个 Messenger，之后每条消息以 503 转给它
        final List<String> handed = new ArrayList<>();
        // Message what 500 registers replyTo with the service; onBind's binder is wrapped in a
        // Messenger to send it, and each later message lands in handed by its MsgCode.
        Message hello = Message.obtain(null, 500);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                handed.add(((DataBean.MsgStrut) m.getData().getSerializable("msg_data")).MsgCode);
            }
        });
        new Messenger(service.get().onBind(new Intent())).send(hello);

        assertEquals(1, send("w10201", "春天的海边", "一"));
        TestSupport.idleUntil(() -> titled("春天的海边") != null);
        // Opening the page the notification targets clears that notification, and while the page
        // is open, further messages for the work post none.
        ActivityController<WebBrowsActivity> page = Robolectric.buildActivity(WebBrowsActivity.class,
                shadowOf(titled("春天的海边").contentIntent).getSavedIntent()).setup();
        assertTrue(notifications().isEmpty());
        send("w10201", "春天的海边", "二");
        send("w10201", "春天的海边", "三");
        // "三"转到时，"二"已处理完
        TestSupport.idleUntil(() -> handed.contains("三"));
        assertTrue(notifications().isEmpty());
        assertEquals(1, webinfo().getInt(webinfo().getColumnIndex("msgcount")));
        page.pause().stop().destroy();

        // 发布草稿：服务重连，带上新的作品列表
        works(R.id.myworks_send_no, "草稿：读书笔记", R.id.myworks_send_panel);
        // The restart intent is delivered by hand with start id 2; the reconnect with the new list
        // lets w10202 reach the service.
        service.get().onStartCommand(restart(), 0, 2);
        // 监测线程在下一个检查点发现连接已断开，用新列表重连
        TestSupport.idleUntil(() -> connections() == 2);
        assertEquals(1, send("w10202", "草稿：读书笔记", "新作品"));
        TestSupport.idleUntil(() -> titled("草稿：读书笔记") != null);
        // The reverse action on the published tab also starts the service with conn_restart; that
        // intent is only checked, not delivered.
        works(R.id.myworks_send_yes, "草稿：读书笔记", R.id.myworks_nosend_panel);
        restart();

        // 退出登录：服务停止，断开连接
        main.findViewById(R.id.main_grzx).performClick();
        TestSupport.idleUntil(() -> true);
        main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView().findViewById(R.id.grzx_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_positiveButton).performClick();
        // Logging out records a stop of InstantService; the test then destroys the service, after
        // which the hub has no connection for w10201 and delivers to 0.
        assertEquals(InstantService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        destroyService();
        TestSupport.idleUntil(() -> send("w10201", "春天的海边", "四") == 0);
    }
}
