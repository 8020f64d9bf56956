/*
 * Runs app startup as a chain of permission steps, then loads shared state into AppState before
 * opening MainActivity. onCreate fills in screen metrics and the preference helper, then calls
 * runStep(1). Step 1 requests missing runtime permissions, step 2 asks for the overlay permission
 * through a settings screen and step 3 asks for notification access; each step moves to the next
 * when nothing is needed. A step that sends the user to a settings screen records itself in the
 * step field, and onResume picks the chain up from there on return. initAndProceed then loads
 * session values, folders and the database, sets up the image loader, and waits on a background
 * task before starting MainActivity and finishing.
 */
package com.dravitix.newmain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.dravitix.MainActivity;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DBOpenHelper;
import com.app.share.DatabaseContext;
import com.app.share.FileUtils2;
import com.app.share.PreferenceStore;
import com.app.share.StatusBarUtil;
import com.dravitix.signalr.NotificationUtil;

import java.io.File;

public class StartActivity extends Activity {
    private PreferenceStore helper = null;

    /**
     * The step numbers double as the request codes for the permission request and the overlay
     * settings screen.
     */
    private final int firstStep = 1; //请求存储权限
    private final int secondStep = 2; //第二次跳转向设置悬浮框授权
    /**
     * Changed only by the dialog buttons, not by runStep (whose parameter has the same name), so
     * onResume can tell which settings screen the user is returning from.
     */
    private int step = firstStep; //当前步骤
    /**
     * Cleared before onResume calls initAndProceed, so that entry happens from onResume only once.
     */
    private boolean pendingEnter = true; //是否待进入状态

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main_start);
        LaunchChecker.getInstance().setState(1); //启动时标记为启动状态

        //设置StatusBar字体颜色
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);

        // Must run before runStep, because it creates the PreferenceStore that loadAppInfo reads
        // later.
        initScreenMetrics(); //初始化屏幕
        AppState.initMimeTypes(); //初始化mimetype

        runStep(firstStep); //运行第一步
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android sends when the request is interrupted, leaves the
        // chain waiting here.
        if (grantResults.length <= 0) return;

        // Moves on after the storage request whatever the user chose; initAndProceed checks the
        // storage permission again.
        if (requestCode == firstStep) //请求存储权限
            runStep(secondStep);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the overlay settings screen, so the chain continues with the notification
        // step.
        if (step == secondStep) {
            runStep(3); //执行第三步　通知权限
        }
        // Back from the notification settings screen. When step 3 finished without a dialog,
        // runStep has already called initAndProceed and this field is not 3.
        if (pendingEnter && step == 3) {
            pendingEnter = false;
            initAndProceed();
        }
    }

    //运行步骤
    private void runStep(int step) {
        // Below API 23 the permissions and the overlay are granted at install, so only step 3 runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || step == 3) {
            if (step == firstStep) { //执行存储权限,和其它权限
                // The last entry of requiredPermissions is left out of the runtime request.
                int rLength = AppState.requiredPermissions.length - 1; //减1避开最后一个
                String need = "";
                for (int i = 0; i < rLength; i++) {
                    //检测是否已有权限
                    if (!FileUtils2.hasPermission(this, AppState.requiredPermissions[i])) {
                        need += AppState.requiredPermissions[i] + ",";
                    }
                }

                if (!need.equals("")) { //存在需要获取权限的
                    // Missing permissions were joined with a trailing comma, which is cut before
                    // splitting: with two missing, need is "A,B," and perms becomes {"A","B"}.
                    String[] perms = need.substring(0,need.length()-1).split(",");
                    requestPermissions(perms, firstStep);
                } else {
                    runStep(secondStep); //执行下一步
                }
            } else if (step == secondStep) { //执行显示气泡权限
                // When the overlay is already allowed, the chain goes straight to step 3 without a
                // dialog.
                if (!FileUtils2.checkOverlayPermission(this)) {
                    CustomDialog.messageBox(this, new String[]{"提示", "录屏功能需要开启显示悬浮窗权限!", "去设置"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The intent action is the string stored at requiredPermissions[4].
                            Intent intent = new Intent(AppState.requiredPermissions[4]); //显示在其它应用的上层
                            // Before API 26 the package URI is set so that the settings screen
                            // targets this app.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                intent.setData(Uri.parse("package:" + getPackageName())); //低版本才需要
                            }

                            startActivityForResult(intent, secondStep);
                            // Recorded so that onResume runs step 3 when the user comes back from
                            // settings.
                            StartActivity.this.step = secondStep; //标记状态
                        }
                    });
                }else{
                    runStep(3);
                }
            } else if (step == 3) { //通知权限
                // Below API 19 the notification check is skipped and startup proceeds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Android 4.4以上
                    if (!NotificationUtil.isEnabled(this)) {
                        CustomDialog.messageBox(this, new String[]{"提示", "接收Web消息需要开启通知栏权限!", "去设置"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                NotificationUtil.openSettings(StartActivity.this);
                                // Lets onResume call initAndProceed once the user returns from
                                // notification settings.
                                StartActivity.this.step = 3;
                            }
                        });
                    } else {
                        initAndProceed();
                    }
                } else {
                    initAndProceed();
                }
            }
        } else {
            runStep(3); //6.0以下安装时已授权
        }
    }

    private void initAndProceed() {
        // The storage permission is read from requiredPermissions[2]; without it a toast is shown
        // and startup stays on this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !FileUtils2.hasPermission(this, AppState.requiredPermissions[2])) { //没有存储权限
            Toast.makeText(this, "请授于当前应用存储读写权限!", Toast.LENGTH_LONG).show();
        } else { //有所有权限
            loadAppInfo(); //加载应用信息
            AppState.initImageLoader(getApplicationContext()); //初始化ImageLoader
            enterMainActivity();
        }
    }

    private void loadAppInfo() {
        try {
            // initDatabase reads storagePaths[0], so this must come first.
            AppState.storagePaths = FileUtils2.getStoragePaths(this); //检测到的存储列表
            initDatabase();  //初始化文件夹与数据库
            // Rows 0 to 3 of userSession pair a preference key at [i][0] with its loaded value at
            // [i][1].
            AppState.userSession[0][1] = helper.getString(AppState.userSession[0][0]);
            AppState.userSession[1][1] = helper.getString(AppState.userSession[1][0]);
            AppState.userSession[2][1] = helper.getString(AppState.userSession[2][0]);
            AppState.userSession[3][1] = helper.getString(AppState.userSession[3][0]);
            // A failure anywhere in this block is printed and the remaining lines are skipped,
            // leaving later fields unset.
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppState.appVersion[0] = pkgInfo.versionName;
            AppState.appVersion[1] = String.valueOf(pkgInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //进入主窗口
    private void enterMainActivity() {
        AppState.checkLoginStatus(this); //刷新登陆

        // The callback does nothing; the task below polls AppState.sysParams instead.
        AppState.fetchSysParams(new AppState.ResultCallback() {
            @Override
            public void onResult(String result) {
            }
        }); //获取系统配置
        new BackgroundTask() {
            // Caps the wait at 5 one-second sleeps, so MainActivity opens after about 5 seconds
            // even if the flags never clear.
            int check = 0; //检查是否完成 超时避免没有网络无限等待

            @Override
            protected void onSuccess(Object args) {
                openMainActivity((String) args);
            }

            @Override
            public Object call() throws InterruptedException {
                return waitForAppData();
            }

            public String waitForAppData() throws InterruptedException {
                //判断主要数据是否加载完成
                while (check < 5 && (AppState.busyFlags[0] || AppState.busyFlags[1] || AppState.sysParams == null)) {
                    check++;
                    Thread.sleep(1000);
                }

                // The return value is unused; openMainActivity ignores it.
                return "";
            }

            protected void openMainActivity(String args) { //打开主窗口
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                // finish removes this screen, so Back does not return to it.
                finish();
            }

        }.execute();
    }


    /**
     * 初始文件夹结构
     */
    public void initDatabase() {
        try {
            // Each folder path that does not yet contain the first storage path is prefixed with
            // it, so "abc" becomes sdcard0 + "/abc". A path already containing it is kept, so
            // repeated calls don't prefix it twice.
            String sdcard0 = AppState.storagePaths[0];
            for (int i = 0; i < AppState.folderPaths.length; i++) {
                if (AppState.folderPaths[i].indexOf(sdcard0) < 0) //补全路径
                    AppState.folderPaths[i] = sdcard0 + "/" + AppState.folderPaths[i];
                File folder = new File(AppState.folderPaths[i]);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
            // The database file is placed under folderPaths[4].
            DatabaseContext dbContext = new DatabaseContext(this, AppState.folderPaths[4]);
            AppState.database = new DBOpenHelper(dbContext).getWritableDatabase(); //开启数据库连接
            //数据库操作,启动状态清零处理
            AppState.database.execSQL("update upfiles set status=0");
            AppState.database.execSQL("update downfiles set status=0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化屏幕大小
    private void initScreenMetrics() {
        //取设置
        this.helper = new PreferenceStore(this);
        //取分辨率
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay(); //获取分辨率
        // getMetrics gives the first values. The branches below try to replace width and height
        // with the raw display size and keep the getMetrics values if reflection fails.
        display.getMetrics(displayMetrics);
        AppState.screenMetrics[0] = displayMetrics.widthPixels;
        AppState.screenMetrics[1] = displayMetrics.heightPixels;
        AppState.screenMetrics[2] = displayMetrics.densityDpi;
        AppState.scale = displayMetrics.density; //密度

        // API 14 to 16 use getRawWidth and getRawHeight, and API 17 and later use getRealSize,
        // both through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                AppState.screenMetrics[0] = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                AppState.screenMetrics[1] = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                AppState.screenMetrics[0] = realSize.x;
                AppState.screenMetrics[1] = realSize.y;
            } catch (Exception ignored) {
            }
        }

        Log.e("屏幕信息：", AppState.screenMetrics[0] + "X" + AppState.screenMetrics[1] + "|" + AppState.screenMetrics[2]);
    }

}
