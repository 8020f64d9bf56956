/*
 * Reads the display size from the default display of the window manager, finds the status bar
 * height through a framework resource, and copies a window's drawn content into a bitmap. The
 * popup, the grid adapter and the image compressor use these sizes to fit views and images.
 */
package com.dravitix.mycenter.header;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtils {
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// 创建一个显示参数对象
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// 创建一个显示参数对象
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}
	
	/**
	 * 获取状态栏高度，失败时返回-1
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c = null;  
		Object obj = null;  
		java.lang.reflect.Field field = null;  
		int resourceId = 0, statusHeight = -1;  
		try { 
			// The framework dimension's resource id is read by reflection and then turned into
			// pixels for this context. Any failure along the way is printed and leaves -1.
			c = Class.forName("com.android.internal.R$dimen");  
			obj = c.newInstance();  
			field = c.getField("status_bar_height");  
			resourceId = Integer.parseInt(field.get(obj).toString());  
			statusHeight = context.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {  
			e.printStackTrace();  
		} 
		return statusHeight;
	}
	/**
	 * 截图
	 */
	public static Bitmap captureActivity(Activity activity) {
		View rootView = activity.getWindow().getDecorView();
		// The drawing cache has to be enabled and built before getDrawingCache returns the
		// rendered view.
		rootView.setDrawingCacheEnabled(true);
		rootView.buildDrawingCache();
		// Copies a region the size of the screen, starting at the top-left corner of the drawing
		// cache.
		Bitmap bitmap=Bitmap.createBitmap(rootView.getDrawingCache(), 0, 0, ScreenUtils.getScreenWidth(activity), ScreenUtils.getScreenHeight(activity));
		rootView.destroyDrawingCache();
		return bitmap;
	}
}
