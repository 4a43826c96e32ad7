/*
 * Converts sizes between dp, sp and pixels using the context's display density or font scale,
 * rounding to the nearest int by adding 0.5 before truncating.
 */
package com.quavador.anzuo.util;

import android.content.Context;

public class FDUnitUtil {

	/**
	 * 将dip或dp值转换为px值，保证尺寸大小不变
	 * @param mContext
	 * @param dipValue
	 * @return
	 */
	public static int dp2px(Context mContext, float dipValue) {  
		int result;
		if (mContext != null) {
			// -1 and -2 are layout-parameter markers, so they pass through unscaled; without a
			// context the dp value is only truncated.
			if (-1F == dipValue) {
				result = -1;		//ViewGroup.LayoutParams.FILL_PARENT
			} else if (-2F == dipValue) {
				result = -2;		//ViewGroup.LayoutParams.WRAP_CONTENT
			} else {
				final float scale = mContext.getResources().getDisplayMetrics().density;
				// Example: density 2.0 and 10.4 dp give 10.4 * 2 + 0.5 = 21.3, stored as 21.
				result = (int) (dipValue * scale + 0.5F);
			}
		} else {
			result = (int) dipValue;
		}
		return result;
	}
	
    /**
     * Unlike the dp methods there is no null check, so the context must not be null.
     */
    public static int px2sp(float pxValue, Context context) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity; 
		return (int) (pxValue / fontScale + 0.5f);
	}
    
	public static int sp2px(float spValue, Context context) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
	
    /**
	 * 将px值转换为dip或dp值，保证尺寸大小不变
	 * @param mContext
	 * @param pxValue
	 * @return
	 */
	public static int px2dp(Context mContext, float pxValue) {  
		int result;
		if (mContext != null) {
			final float scale = mContext.getResources().getDisplayMetrics().density;
			// Example: density 1.5 and 31 px give 31 / 1.5 + 0.5 ≈ 21.17, stored as 21.
			result = (int) (pxValue / scale + 0.5F);
		} else {
			result = (int) pxValue;
		}
		return result;
	}
}
