/*
 * Debug helpers: one stores a landscape ID under "last_landscape" in private preferences, written
 * asynchronously, and the other compares the package name ignoring case.
 */
package yo.valdero.ui;

import android.content.Context;

public class DebugUtils {

	public static void saveLastLandscape(Context context, String landscapeID) {
		context.getSharedPreferences("sky_eraser_debug_preferences", Context.MODE_PRIVATE).edit().putString("last_landscape", landscapeID).apply();
	}

	public static boolean isSampleApp(android.content.Context context) {
		return context.getPackageName().equalsIgnoreCase("yo.valdero.sample");
	}

}
