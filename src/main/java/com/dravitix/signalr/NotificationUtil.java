/*
 * Reports whether the app may post notifications and opens the screen where the user can change
 * that. The Intent depends on the platform level: from Oreo, the notification settings page with
 * the package extra; from Lollipop, the same action with package and uid extras; below that, the
 * app details page.
 */
package com.dravitix.signalr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 通知栏权限：查询是否开启，打开本应用的通知设置页面。
 */
public class NotificationUtil {

	public static boolean isEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static void openSettings(Activity activity) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", activity.getPackageName());
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		} else {
			// 4.4没有通知设置页，进入应用详情页
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
		}
		// The Intent is started from the given Activity, so no new-task flag is needed.
		activity.startActivity(intent);
	}
}
