/*
 * Status bar helpers for an Activity. They set the bar color by delegating to LollipopStatusBar or
 * KitKatStatusBar by API level, switch MIUI's dark status bar mode through its window extension,
 * and set top padding on the content frame. The color and MIUI calls swallow exceptions; only the
 * MIUI call reports success.
 */
package com.app.share;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class StatusBarUtil
{
	/**
	 * 设置状态栏颜色
	 */
	public static void setStatusBarColor(Activity activity, int color)
	{
		// Below KitKat nothing is done, and any exception from either helper is dropped.
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				LollipopStatusBar.setStatusBarColor(activity, color);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				KitKatStatusBar.setStatusBarColor(activity, color);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * 在MIUI上将状态栏设置为 黑模式 或 白模式
	 * @param activity 引用的activity
	 * @param darkmode true 黑模式  false 白模式
	 * @return true设置完毕 false未设置
	 */
	public static boolean setStatusBarDarkMode(Activity activity, boolean darkmode) {  
	    try {  
	        // Class.forName runs first, so on systems without this MIUI class it throws before the
	        // window is changed and false is returned.
	        Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");  
	        Window window = activity.getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        // The light status bar flag is set whatever darkmode is, and it replaces the decor
	        // view's other system UI visibility flags.
	        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	        Class<?> layoutParamsDest = activity.getWindow().getClass();  
	        int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);  
	        Method extraFlagField = layoutParamsDest.getMethod("setExtraFlags",int.class,int.class);  
	        // setExtraFlags takes a value and a mask. With the dark-mode bit as the mask, the bit
	        // is set when darkmode is true and cleared otherwise.
	        extraFlagField.invoke(activity.getWindow(),  darkmode ? darkModeFlag : 0 , darkModeFlag);
	        return true;  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        return false;  
	    }  
	} 
	
	/**
	 * 二次设置statusbar间距
	 */
	static void setTopPadding(Activity activity, int padding)
	{
		// Replaces all padding of the content frame, so left, right and bottom become zero.
		ViewGroup contentLayout = (ViewGroup)activity.getWindow().findViewById(android.R.id.content);  
		contentLayout.setPadding(0, padding, 0, 0);
	}


}
