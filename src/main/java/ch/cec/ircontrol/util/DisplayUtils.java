/*
 * Converts dp values to device pixels using the application's display metrics.
 */
package ch.cec.ircontrol.util;

import android.util.TypedValue;

import ch.cec.ircontrol.IRControlApplication;

/**
 * Utility class for display related computations
 */

public class DisplayUtils {

	public static int dpToPx(float dip) {
		// The float result is truncated by the cast, not rounded.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				IRControlApplication.getInstance().getResources().getDisplayMetrics());
	}
}
