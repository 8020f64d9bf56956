package com.dravitix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.newmain.StartActivity;
import com.dravitix.updown.FileTransfer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared by the tests: the stand-in server, a fresh process's statics, the launcher chain, log in. */
public class TestSupport {
    public static final String USER = "13800000001", PASS = "123456"; // seeded: also 13800000002 and 13800000003

    /** The stand-in server, started once per test JVM. */
    public static void server() {
        stubserver.StubServer.startOnce();
    }

    /** Runs the main looper, where BackgroundTask posts its callbacks, until cond holds. */
    public static void idleUntil(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!cond.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts back the statics that the program changes, as a new process has them. */
    public static void freshProcess() throws Exception {
        // Tasks of an earlier test that are still running post their callbacks into this test's
        // main looper: let them end (their count stays still for a second) before the reset.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.threadPool;
        long end = System.currentTimeMillis() + 10000, since = System.currentTimeMillis();
        for (int last = -1; System.currentTimeMillis() < end && System.currentTimeMillis() - since < 1000; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() != last) {
                last = pool.getActiveCount();
                since = System.currentTimeMillis();
            }
        }
        AppState.screenMetrics = new int[3];
        AppState.scale = 1;
        AppState.storagePaths = null;
        AppState.storageWritable = null;
        AppState.uriCache.clear();
        AppState.folderPaths = new String[] { "wlkjmedia/video", "wlkjmedia/sound", "wlkjmedia/picture",
                "wlkjmedia/cache", "wlkjmedia/data" };
        for (String[] entry : AppState.userSession) entry[1] = "";
        AppState.currentUser = new DataBean.UserInfo();
        AppState.dataChangeResult = new DataBean.GetDataChangeResult();
        AppState.database = null;
        AppState.appVersion = new String[] { "1.0.0", "-1" };
        AppState.sysParams = null;
        AppState.busyFlags = new boolean[] { false, false };
        LaunchChecker.getInstance().setState(0);
        LaunchChecker.preURL = null;
        MainActivity.instance = null;
        for (String name : new String[] { "packageManager", "packageName" }) {
            Field f = FileUtils2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        FileTransfer.stopAll();
        // A worker whose callback went with an earlier test's main looper waits for good: keep 25 free.
        int size = pool.getActiveCount() + 25;
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        }
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** Grants what StartActivity asks for, as a user who accepts every step. */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The next activity that a started (or starting) one opened, without taking it off the list. */
    public static Intent nextStarted(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** A fresh process started from the launcher with every permission granted: the MainActivity it opens. */
    public static MainActivity start() throws Exception {
        server();
        freshProcess();
        grantAll();
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity waits at most 5 s for the session and the system parameters; a loaded test
        // machine can take longer, so wait for them as a phone on a normal network would have them.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return nextStarted(start) != null && !AppState.busyFlags[0] && !AppState.busyFlags[1];
            }
        });
        return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** Logs in through AppState.login, as LoginActivity does, and waits for the answer. */
    public static String login(Context context, String user, String pass) {
        final String[] result = { null };
        AppState.login(context, new String[] { user, pass }, new AppState.ResultCallback() {
            public void onResult(String r) {
                result[0] = r == null ? "" : r;
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }
}
