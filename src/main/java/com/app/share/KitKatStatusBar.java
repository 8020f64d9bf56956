/*
 * On KitKat, makes the status bar translucent and paints a color behind it by adding a plain view
 * to the decor view at status bar height. Content is then padded down by the same height through
 * StatusBarUtil.setTopPadding. The tag lets repeated calls reuse that view and change only its
 * color.
 */
package com.app.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Android 4.4：状态栏设为半透明，在内容顶部垫一块状态栏高度的色块，并把内容下移同样的高度。
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatStatusBar {

	private static final String TAG_STATUS_BAR = "kitkat_status_bar";

	public static void setStatusBarColor(Activity activity, int color) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		int statusBarHeight = getStatusBarHeight(activity);

		// Looked up by tag so that calling again does not stack a second strip on the decor view.
		View statusBarView = decorView.findViewWithTag(TAG_STATUS_BAR);
		if (statusBarView == null) {
			statusBarView = new View(activity);
			statusBarView.setTag(TAG_STATUS_BAR);
			decorView.addView(statusBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
		}
		statusBarView.setBackgroundColor(color);
		// Without this padding the content would start under the translucent bar and the colored
		// strip.
		StatusBarUtil.setTopPadding(activity, statusBarHeight);
	}

	private static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Height comes from the platform's status_bar_height dimen. If that resource is missing
		// the height is 0, which gives no strip and no padding.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
