package com.mixpanel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

public class ViewUtils {
	/**
	 * Simple and unscientific pixel conversion. 
	 */
	public static float dpToPx(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi relative to 160 dpi, so 10 dp on a 320 dpi screen gives 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * Quite a naive pixel mix.
	 * @param color1 The first color to mix.
	 * @param color2 The second color to mix.
	 * @return a color that mixes color1 and color2.
	 */
	public static int mixColors(int color1, int color2) {
		// Each channel is halved before adding, so integer division drops the odd bits: red 255
		// and 255 give 254, not 255.
		return Color.rgb((int)((Color.red(color1)/2) + (Color.red(color2)/2)),
						 (int)((Color.green(color1)/2) + (Color.green(color2)/2)),
						 (int)((Color.blue(color1)/2) + (Color.blue(color2)/2)));
	}
}
