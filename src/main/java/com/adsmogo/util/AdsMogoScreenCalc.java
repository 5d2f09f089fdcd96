/*
 * Screen helpers for an Activity: display density, dp-to-pixel conversion and the screen size in
 * pixels.
 */
package com.adsmogo.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class AdsMogoScreenCalc {

	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	/**
	 * Adding 0.5 then truncating rounds positive results to the nearest pixel: 50 dp at density
	 * 0.75 gives 37.5 + 0.5 = 38.0, so 38.
	 */
	public static int convertToScreenPixels(int dipPixels, double density) {
		return (int) (dipPixels * density + 0.5);
	}

	/** The screen's width and height in pixels. */
	public static int[] getWidthAndHeight(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
