package com.renmevo.waiter.tools;

import android.content.Context;

// Small conversions.
public class StringTools {

	/**
	 * dp to pixels on this device, rounded.
	 */
	public static int Dp2Px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

}
