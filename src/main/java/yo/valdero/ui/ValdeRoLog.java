/*
 * Formats log lines as "[tag]: message" under the tag "ValdeRo" and sends info, error and warning
 * to three different DebugLog methods. The public enabled flag silences all three.
 */
package yo.valdero.ui;

import app.core.DebugLog;

import java.util.Locale;

public class ValdeRoLog {

	public static boolean enabled = true;

	public static void info(String tag, String format, Object... objects) {
		if(!enabled){
			return;
		}

		// Formatting runs only when arguments are given, so a message containing % with no
		// arguments is logged as it is. Locale.US keeps number formatting the same on every
		// device.
		boolean hasFormat = objects != null && objects.length > 0;

		DebugLog.logTagged("ValdeRo", String.format("[%s]: %s", tag, hasFormat ? String.format(Locale.US, format, objects) : format));
	}

	public static void error(String tag, String format, Object... objects) {
		if(!enabled){
			return;
		}

		boolean hasFormat = objects != null && objects.length > 0;

		DebugLog.logSevereTagged("ValdeRo", String.format("[%s]: %s", tag, hasFormat ? String.format(Locale.US, format, objects) : format));
	}

	public static void warning(String tag, String format, Object... objects) {
		if(!enabled){
			return;
		}

		boolean hasFormat = objects != null && objects.length > 0;

		DebugLog.logFormat("ValdeRo", String.format("[%s]: %s", tag, hasFormat ? String.format(Locale.US, format, objects) : format));
	}

}
