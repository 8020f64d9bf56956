/*
 * Finds the current process name by matching its own pid against the running processes and keeps a
 * static reference only when that name is "com.dravitix". In any other process, getInstance
 * returns null. It also logs the process name and pid.
 */
package com.dravitix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // If no entry matches the pid, processName stays "" and instance is never set.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                //当前进程名称
                processName = appProcess.processName;
                // 只在主进程中保存实例
                if (processName.equals("com.dravitix")) {
                    instance = this;
                    Log.e("获取app：", processName);
                }
            }
        }
        Log.e("前进程名称：", processName);
        Log.e("前进程名称ID","" + pid);
    }

    /**
     * Returns null until onCreate has run in the main process.
     */
    public static MyApplication getInstance() {
        return instance;
    }
}
