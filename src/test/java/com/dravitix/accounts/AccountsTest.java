/*
 * Tests the account flows end to end against the server from TestSupport. These are login,
 * restoring or renewing a stored session, registering, resetting and changing the password, the
 * notice list and the notice dot, and the update check with its download. Helpers wait on
 * BackgroundTask work and the main looper, follow started Intents into new activities, type into
 * fields and watch toasts. Each start resets the statics through freshProcess, but the
 * SharedPreferences written by one start within a test are read back by the next.
 */
package com.dravitix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CryptoUtil;
import com.app.share.HttpApi;
import com.dravitix.ChangePasswordActivity;
import com.dravitix.LoginActivity;
import com.dravitix.MainActivity;
import com.dravitix.NewPasswordActivity;
import com.dravitix.NoticeMainActivity;
import com.dravitix.R;
import com.dravitix.RegistActivity;
import com.dravitix.TestSupport;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.mycenter.AboutActivity;
import com.dravitix.mycenter.MyCenterActivity;
import com.dravitix.signalr.InstantService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import stubserver.StubServer;

/** Issue 6: log in, session restore, register, reset and change password, notices, update check. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static final String USER = TestSupport.USER, PASS = TestSupport.PASS;

    /**
     * Letting this test's tasks end keeps their callbacks out of the next test's looper.
     */
    @After
    public void idle() {
        tasksDone();
    }

    /**
     * Waits until every BackgroundTask has finished, the queue included. A worker that still waits for
     * its main-looper callback after an idle of the looper belongs to a test that ended earlier (its
     * callback went with that test's looper) and never finishes: those are passed over.
     */
    public static void tasksDone() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.threadPool;
        final int[] quiet = { 0 };
        // quiet counts consecutive polls in which the queue is empty and only orphans remain, and
        // resets to 0 on any other poll. Three in a row count as done; the polls are about 20 ms
        // apart with the looper idled between them. This keeps a task that has just left the queue
        // but not yet started from being missed.
        TestSupport.idleUntil(() -> (quiet[0] = pool.getQueue().isEmpty() && onlyOrphansLeft() ? quiet[0] + 1 : 0) >= 3);
    }

    static boolean onlyOrphansLeft() {
        // Every live thread is checked. One running BackgroundTask code passes only if
        // runOnUiThread is on its stack and its top frame is park, meaning it is blocked waiting
        // for its callback.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean task = false, waiting = false;
            for (StackTraceElement e : stack) {
                task |= e.getClassName().startsWith(BackgroundTask.class.getName());
                waiting |= e.getMethodName().equals("runOnUiThread");
            }
            if (task && !(waiting && stack[0].getMethodName().equals("park"))) return false;
        }
        return true;
    }

    /** The next started intent that matches, waiting for it; others started meanwhile are passed over. */
    public static Intent started(final Activity from, final Predicate<Intent> match) {
        final Intent[] found = { null };
        TestSupport.idleUntil(() -> {
            // Each poll drains the started list and drops non-matching Intents, so those are lost
            // to later callers. It stops at the first match.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (match.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    public static <T extends Activity> T open(Activity from, final Class<T> cls) {
        // Implicit Intents have no component and are skipped. The matching Intent then builds the
        // activity, so its extras reach the new screen.
        Intent next = started(from, i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(View v) {
        // Resetting before the click means the latest toast afterwards can only come from this
        // click.
        ShadowToast.reset();
        v.performClick();
    }

    public static void clickAndSee(View v, final String toast) {
        click(v);
        // For toasts that follow background work. It fails after idleUntil's 30-second limit if
        // the text never appears.
        TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static SharedPreferences prefs() {
        // The app keeps the user name, password, token, expiry and the stored notice count under
        // this name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lkbdata", Context.MODE_PRIVATE);
    }

    public static LoginActivity loginScreen(MainActivity main) {
        // The cloud item opens LoginActivity only while no user is logged in.
        click(main.findViewById(R.id.main_cloud));
        return open(main, LoginActivity.class);
    }

    public static MyCenterActivity centre(MainActivity main) {
        main.findViewById(R.id.main_grzx).performClick();
        // The fragment is in place only after the looper has run.
        TestSupport.idleUntil(() -> true);
        return (MyCenterActivity) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** A new account on the server (the SMS code and myRegist calls RegistActivity makes). */
    public static String newUser(String phone, String pass) throws Exception {
        TestSupport.server();
        // Phone and password are sent AES-encrypted and URL-safe. StubServer.smsCode supplies the
        // code issued for that phone, and errCode 100 marks success.
        String enc = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey(phone));
        HttpApi.postJson(false, "{\"phone\":\"" + enc + "\",\"type\":0}", HttpApi.smsUrl);
        String pw = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey(pass));
        String r = HttpApi.postJson(false, "{\"name\":\"" + phone + "\",\"myName\":\"新用户\",\"password\":\"" + pw
                + "\",\"phone\":\"" + phone + "\",\"checkNumber\":\"" + StubServer.smsCode(phone) + "\"}", HttpApi.registerUrl);
        assertTrue(r, r.contains("\"errCode\":100"));
        return phone;
    }

    @Test
    public void logInFromTheLoginScreen() throws Exception {
        MainActivity main = TestSupport.start();
        LoginActivity login = loginScreen(main);
        // Empty fields are refused before any request, so the toast is already there without
        // waiting.
        click(login.findViewById(R.id.login_login));
        assertEquals("登录信息不能为空!", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_user, USER);
        type(login, R.id.login_pass, "wrong");
        // A wrong password is refused by the server, so the toast must be waited for, and no token
        // is kept in userSession[1][1].
        clickAndSee(login.findViewById(R.id.login_login), "登录失败!");
        assertEquals("", AppState.userSession[1][1]);

        type(login, R.id.login_pass, PASS);
        click(login.findViewById(R.id.login_login));
        TestSupport.idleUntil(login::isFinishing);
        // Success finishes the screen with result code 100 and writes the user, password, token
        // and expiry (userSession rows 1 and 3) to preferences. The InstantService start comes
        // later and is waited for.
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals("10001", AppState.currentUser.Id);
        SharedPreferences p = prefs();
        assertEquals(USER, p.getString("username", null));
        assertEquals(PASS, p.getString("userpass", null));
        assertEquals(AppState.userSession[1][1], p.getString("usertoken", null));
        assertEquals(AppState.userSession[3][1], p.getString("expiretime", null));
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(InstantService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLoginThatThrowsCanBeTriedAgain() throws Exception {
        MainActivity main = TestSupport.start();
        LoginActivity login = loginScreen(main);
        type(login, R.id.login_user, USER);
        type(login, R.id.login_pass, PASS);
        String url = HttpApi.authTokenUrl;
        // Port 1 makes the connection fail, driving the error path. The finally block puts the
        // real URL back for the retry and for other tests.
        HttpApi.authTokenUrl = "https://api.cloudshare.example:1/TokenAuth/getAuthToken.aspx"; // nothing listens there
        try {
            click(login.findViewById(R.id.login_login));
            final Dialog loading = ShadowDialog.getLatestDialog();
            // The loading dialog is captured right after the click, and its dismissal marks the
            // end of the failed attempt.
            TestSupport.idleUntil(() -> !loading.isShowing());
        } finally {
            HttpApi.authTokenUrl = url;
        }
        // The busy flag must be back to false, and the retry with the restored URL must then reach
        // result code 100.
        assertFalse(AppState.busyFlags[0]);
        click(login.findViewById(R.id.login_login));
        TestSupport.idleUntil(login::isFinishing);
        assertEquals(100, shadowOf(login).getResultCode());
    }

    @Test
    public void aStoredSessionIsRefreshedOrLoggedInAgain() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, USER, PASS));
        String token = AppState.userSession[1][1];
        // Waiting here means the next start begins with no work from this phase still running.
        tasksDone();

        // a new process with a valid stored session: same token, user info fetched again
        TestSupport.start();
        // The returned MainActivity is not needed; the check is on AppState once the user record
        // arrives.
        TestSupport.idleUntil(() -> "10001".equals(AppState.currentUser.Id));
        assertEquals(token, AppState.userSession[1][1]);
        tasksDone();

        // a stored session past its expiry logs in again with the stored name and password
        prefs().edit().putString("usertoken", "stale").putString("expiretime", "2000-01-01 00:00:00").commit();
        main = TestSupport.start();
        TestSupport.idleUntil(() -> !AppState.busyFlags[0] && "10001".equals(AppState.currentUser.Id));
        String fresh = AppState.userSession[1][1];
        assertNotEquals("stale", fresh);
        assertEquals(fresh, prefs().getString("usertoken", null));
        assertTrue(AppState.userSession[3][1].compareTo("2001") > 0);
        tasksDone();

        // expiry reached while running: the next screen opened logs in again
        AppState.userSession[3][1] = "2000-01-01 00:00:00";
        click(main.findViewById(R.id.main_xtgg));
        open(main, NoticeMainActivity.class);
        TestSupport.idleUntil(() -> !AppState.busyFlags[0] && AppState.userSession[3][1].compareTo("2001") > 0);
        assertNotEquals(fresh, AppState.userSession[1][1]);
    }

    @Test
    public void registerANewUserWhoThenLogsIn() throws Exception {
        MainActivity main = TestSupport.start();
        LoginActivity login = loginScreen(main);
        click(login.findViewById(R.id.login_reguser));
        RegistActivity reg = open(login, RegistActivity.class);
        String phone = "13900000011";
        type(reg, R.id.regist_userid, phone);
        clickAndSee(reg.findViewById(R.id.regist_getcode), "验证码已发送");
        // One second of looper time moves the resend countdown on by a second, to 59s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重新获取", ((TextView) reg.findViewById(R.id.regist_getcode)).getText().toString());

        type(reg, R.id.regist_username, "王五");
        type(reg, R.id.regist_userpass1, "abc123");
        type(reg, R.id.regist_userpass2, "abc123");
        // The code typed is the one the server issued for this phone.
        type(reg, R.id.regist_check, StubServer.smsCode(phone));
        ((CheckBox) reg.findViewById(R.id.regist_agree)).setChecked(true);
        clickAndSee(reg.findViewById(R.id.regist_regist), "注册成功,请登录!");
        assertTrue(reg.isFinishing());
        // Success finishes the form, and logging in with the new phone and password proves the
        // account exists.
        assertEquals("true", TestSupport.login(main, phone, "abc123"));
    }

    @Test
    public void registerRefusesIncompleteForms() throws Exception {
        MainActivity main = TestSupport.start();
        LoginActivity login = loginScreen(main);
        click(login.findViewById(R.id.login_reguser));
        RegistActivity reg = open(login, RegistActivity.class);
        View getCode = reg.findViewById(R.id.regist_getcode), regist = reg.findViewById(R.id.regist_regist);
        type(reg, R.id.regist_userid, "1380000");
        // A seven-digit number is refused locally and the button text stays the same, so no
        // countdown started.
        click(getCode);
        assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", ((TextView) getCode).getText().toString());

        // Each click fixes one more field and reads the next refusal, which fixes the order of the
        // checks. Empty fields come first, then the phone number, then the matching passwords,
        // then the agreement box, and only then the server.
        click(regist);
        assertEquals("注册信息不能为空!", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.regist_username, "王五");
        type(reg, R.id.regist_userpass1, "abc123");
        type(reg, R.id.regist_userpass2, "abc124");
        type(reg, R.id.regist_check, "000000");
        click(regist);
        assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.regist_userid, "13900000012");
        click(regist);
        assertEquals("两次输入密码不相等!", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.regist_userpass2, "abc123");
        click(regist);
        assertEquals("请同意使用服务协议!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.regist_agree)).setChecked(true);
        clickAndSee(regist, "注册失败!"); // no code was sent to this phone
        // A refusal from the server leaves the form open.
        assertFalse(reg.isFinishing());

        // The agreement link opens WebBrowsActivity with agreementUrl as its URL extra.
        click(reg.findViewById(R.id.regist_fwxy));
        assertEquals(HttpApi.agreementUrl, open(reg, WebBrowsActivity.class).getIntent().getStringExtra("URL"));
    }

    @Test
    public void resetAForgottenPasswordWithAnSmsCode() throws Exception {
        // The account is created over HTTP first, so the reset starts from a known old password.
        String phone = newUser("13900000021", "old111");
        MainActivity main = TestSupport.start();
        LoginActivity login = loginScreen(main);
        click(login.findViewById(R.id.login_newpass));
        NewPasswordActivity reset = open(login, NewPasswordActivity.class);
        type(reset, R.id.newpass_userid, phone);
        clickAndSee(reset.findViewById(R.id.newpass_getcode), "验证码已发送");
        type(reset, R.id.newpass_userpass1, "new222");
        type(reset, R.id.newpass_userpass2, "new223");
        type(reset, R.id.newpass_check, StubServer.smsCode(phone));
        click(reset.findViewById(R.id.newpass_submit));
        // The new-password mismatch is caught locally, before the code is sent to the server.
        assertEquals("两次输入新密码不相等!", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.newpass_userpass2, "new222");
        clickAndSee(reset.findViewById(R.id.newpass_submit), "新密码设置成功");
        // After the reset the old password no longer logs in, and the new one does.
        assertNotEquals("true", TestSupport.login(main, phone, "old111"));
        assertEquals("true", TestSupport.login(main, phone, "new222"));
    }

    @Test
    public void changePasswordFromTheProfileCentre() throws Exception {
        String phone = newUser("13900000031", "old111");
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, phone, "old111"));
        String token = AppState.userSession[1][1];
        MyCenterActivity centre = centre(main);
        centre.getView().findViewById(R.id.grzx_changepass).performClick();
        ChangePasswordActivity change = open(main, ChangePasswordActivity.class);
        View submit = change.findViewById(R.id.changepass_submit);
        // Checks run in this order: empty passwords, then mismatched new passwords, then the old
        // password at the server.
        click(submit);
        assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());
        type(change, R.id.changepass_oldpass, "bad000");
        type(change, R.id.changepass_userpass1, "new333");
        type(change, R.id.changepass_userpass2, "new334");
        click(submit);
        assertEquals("两次输入新密码不相等!", ShadowToast.getTextOfLatestToast());
        type(change, R.id.changepass_userpass2, "new333");
        clickAndSee(submit, "修改失败!");
        // A wrong old password leaves the session token unchanged.
        assertEquals(token, AppState.userSession[1][1]);

        type(change, R.id.changepass_oldpass, "old111");
        clickAndSee(submit, "密码修改成功");
        // Success replaces the token, keeps the new password in userSession[2][1], and writes the
        // token, password and expiry to preferences.
        assertNotEquals(token, AppState.userSession[1][1]);
        assertEquals("new333", AppState.userSession[2][1]);
        SharedPreferences p = prefs();
        assertEquals(AppState.userSession[1][1], p.getString("usertoken", null));
        assertEquals("new333", p.getString("userpass", null));
        assertEquals(AppState.userSession[3][1], p.getString("expiretime", null));
        // fetchUserInfo succeeds only with a token that the server accepts.
        assertTrue(AppState.fetchUserInfo()); // the new token is the one the server knows
    }

    @Test
    public void noticesListForGuestsAndUsersAndOpenOnTap() throws Exception {
        MainActivity main = TestSupport.start();
        click(main.findViewById(R.id.main_xtgg));
        NoticeMainActivity notices = open(main, NoticeMainActivity.class);
        final ListView list = notices.findViewById(R.id.noticemainlistView);
        // A guest sees one notice. After login the list holds two, with a different first title.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("系统维护通知", title(list, 0));
        tasksDone();

        assertEquals("true", TestSupport.login(main, USER, PASS));
        click(main.findViewById(R.id.main_xtgg));
        notices = open(main, NoticeMainActivity.class);
        final ListView mine = notices.findViewById(R.id.noticemainlistView);
        TestSupport.idleUntil(() -> mine.getAdapter().getCount() == 2);
        assertEquals("空间扩容", title(mine, 0));
        // Rows are built straight from the adapter. The detail text starts hidden, and a tap on
        // the row root shows it.
        View row = mine.getAdapter().getView(0, null, mine);
        TextView text = row.findViewById(R.id.notice_item_ms);
        assertEquals(View.GONE, text.getVisibility());
        row.findViewById(R.id.notice_item_root).performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("您的云空间已扩容到 1GB。", text.getText().toString());
    }

    static String title(ListView list, int i) {
        // Builds a fresh row view for position i to read its title.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.notice_item_title)).getText().toString();
    }

    @Test
    public void theNoticeDotFollowsTheCountAgainstTheStoredOne() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, USER, PASS));
        // The first start only logs in, which stores the session. The second start restores the
        // session and loads the counts, and the dot must then show, since no count has been stored
        // under MAIN_MSGDATA yet.
        tasksDone();
        main = TestSupport.start();
        tasksDone();
        View dot = main.findViewById(R.id.main_xtgg_red);
        assertEquals(View.VISIBLE, dot.getVisibility());
        click(main.findViewById(R.id.main_xtgg));
        // Opening notices hides the dot and stores the current MsgData, which must be above zero
        // for the check to mean anything. A third start then finds the counts equal and keeps the
        // dot hidden.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals(AppState.dataChangeResult.MsgData, prefs().getInt("MAIN_MSGDATA", -1));
        assertTrue(AppState.dataChangeResult.MsgData > 0);
        tasksDone();

        main = TestSupport.start();
        tasksDone();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_xtgg_red).getVisibility());
    }

    static Dialog updateDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing, has a title view and carries the
        // new-version title, so progress and other dialogs are ignored.
        if (d == null || !d.isShowing() || d.findViewById(R.id.mydlog_title) == null) return null;
        return "发现新版本".equals(((TextView) d.findViewById(R.id.mydlog_title)).getText().toString()) ? d : null;
    }

    @Test
    public void updateCheckFindsTheNewVersionAndInstallsIt() throws Exception {
        MainActivity main = TestSupport.start();
        // the silent check at start
        TestSupport.idleUntil(() -> updateDialog() != null);
        Dialog silent = updateDialog();
        assertEquals(View.VISIBLE, silent.findViewById(R.id.mydlog_negativeButton).getVisibility());
        silent.findViewById(R.id.mydlog_negativeButton).performClick();
        assertFalse(silent.isShowing());
        tasksDone();

        MyCenterActivity centre = centre(main);
        centre.getView().findViewById(R.id.grzx_about).performClick();
        AboutActivity about = open(main, AboutActivity.class);
        assertEquals("Ver:1.0.0;Code:1", ((TextView) about.findViewById(R.id.about_ver)).getText().toString());
        click(about.findViewById(R.id.about_check));
        TestSupport.idleUntil(() -> updateDialog() != null);
        // Accepting downloads the package into folderPaths[3], then starts an ACTION_VIEW Intent
        // with the package-archive type. Other started Intents are skipped by started.
        updateDialog().findViewById(R.id.mydlog_positiveButton).performClick();
        File apk = new File(AppState.folderPaths[3], "dravitix-2.apk");
        Intent install = started(about, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.length() > 0);
        tasksDone();
        // Once all tasks are done, the progress bar of the download dialog stands at 100.
        assertEquals(100, downloadProgress());

        // With appVersion[1] set to 2, the check answers with a toast and shows no update dialog.
        AppState.appVersion[1] = "2";
        clickAndSee(about.findViewById(R.id.about_check), "当前已经是最新版本了!");
        assertNull(updateDialog());
    }

    /** The progress bar of the latest download dialog. */
    static int downloadProgress() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.progress_bar) != null) return ((ProgressBar) d.findViewById(R.id.progress_bar)).getProgress();
        return -1;
    }

    @Test
    public void aForcedUpdateHasNoCancelAndAWrongSizeIsNotInstalled() throws Exception {
        MainActivity main = TestSupport.start();
        tasksDone();
        // a version record with IsUpdate 1 and a size the package does not have, from a second stand-in
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HttpApi.host), 0), 0);
        http.createContext("/", ex -> {
            byte[] b = ("{\"errCode\":100,\"AppCode\":3,\"IsUpdate\":1,\"UpdateDetail\":\"必须升级\","
                    + "\"AppFile\":\"/app/dravitix-2.apk\",\"AppSize\":1}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String url = HttpApi.newVersionUrl;
        // newVersionUrl points at this server until the finally block restores it and stops the
        // server.
        HttpApi.newVersionUrl = "http://" + HttpApi.host + ":" + http.getAddress().getPort() + "/SysPerson/getNewVersion.aspx";
        try {
            MyCenterActivity centre = centre(main);
            centre.getView().findViewById(R.id.grzx_about).performClick();
            AboutActivity about = open(main, AboutActivity.class);
            click(about.findViewById(R.id.about_check));
            TestSupport.idleUntil(() -> updateDialog() != null);
            // With IsUpdate 1 the negative button is gone, so the dialog cannot be declined.
            assertEquals(View.GONE, updateDialog().findViewById(R.id.mydlog_negativeButton).getVisibility());
            updateDialog().findViewById(R.id.mydlog_positiveButton).performClick();
            tasksDone();
        } finally {
            HttpApi.newVersionUrl = url;
            http.stop(0);
        }
        // The downloaded file is longer than the 1 byte that AppSize claims, yet the progress
        // still reaches 100.
        assertTrue(new File(AppState.folderPaths[3], "dravitix-2.apk").length() > 1);
        assertEquals(100, downloadProgress());
        // Draining the started Intents shows that none is ACTION_VIEW, so the size mismatch keeps
        // the package from being installed.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_VIEW, i.getAction());
    }
}
