/*
 * Records and reads two moments in the shared preferences, each stored as a GMT time string from
 * Clock.formatGmt and read back with Clock.parseTime. The save methods store the current time and
 * commit, which writes synchronously. When nothing has been saved yet, the getters pass null to
 * parseTime.
 */
package yo.host.options;

import android.content.SharedPreferences;

import app.core.SystemContext;

import rs.lib.mp.time.Clock;

public class PsiTimestamps {
	public static long getPsiBuyUnlimitedTimestamp() {
		return Clock.parseTime(SystemContext.requireInstance().getPreferences().getString("psiBuyUnlimitedTimestamp", null));
	}

	public static long getPsiDisplayTimestamp() {
		return Clock.parseTime(SystemContext.requireInstance().getPreferences().getString("psiDisplayTimestamp", null));
	}

	public static void saveBuyUnlimitedTimestamp() {
		SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
		editor.putString("psiBuyUnlimitedTimestamp", Clock.formatGmt(Clock.now()));
		editor.commit();
	}

	public static void saveDisplayTimestamp() {
		SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
		editor.putString("psiDisplayTimestamp", Clock.formatGmt(Clock.now()));
		editor.commit();
	}
}
