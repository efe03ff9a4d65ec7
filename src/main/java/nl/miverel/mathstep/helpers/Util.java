/*
 * dpToPx scales density-independent pixels by the display metrics' density; for example, 16 dp at
 * density 1.5 gives 24.0 px.
 */
package nl.miverel.mathstep.helpers;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
	
	public static float dpToPx(Resources res, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
	
	/**
	 * The public key that in-app billing is set up with. The store's key is not part of this
	 * source, so there is none.
	 */
	public static String getKey() {
		return "";
	}
}
