/*
 * On Lollipop and later, clears the translucent flag and lets the window draw the system bar
 * background itself, so that setStatusBarColor takes effect.
 */
package com.app.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Android 5.0及以上：由窗口直接绘制状态栏背景色。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopStatusBar {

	public static void setStatusBarColor(Activity activity, int color) {
		Window window = activity.getWindow();
		// A translucent status bar would ignore the color set below.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
