/*
 * Converts dp to pixels by the screen density and adds 0.5 before truncating. For example, 10.5 dp
 * at density 1.5 gives 15.75 + 0.5 = 16.25, which becomes 16.
 */
package com.dravitix.mycenter.header;

import android.content.Context;

public class DensityUtils {

	/**
	 * dp转像素，四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
