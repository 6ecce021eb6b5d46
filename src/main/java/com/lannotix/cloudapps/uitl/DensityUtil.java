/*
 * Converts between density-independent pixels and physical pixels using the screen density of the
 * given context.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;

public class DensityUtil {
	
	// dp 转 px
	public static int dip2px(Context ctx, float dpValue)
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 1.5 gives
		// 15.5, cast to 15; 7 dp gives 11.
		return (int) (dpValue * scale + 0.5f);
	}
	
	// px 转 dp
	public static int px2dip(Context ctx, float pxValue)
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
