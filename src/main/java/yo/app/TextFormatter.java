/*
 * Builds user-facing text: a translated summary of the current unit system's units, and framework
 * strings with a fallback.
 */
package yo.app;

import android.content.res.Resources;

import rs.lib.mp.units.AspectNames;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystem;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

public class TextFormatter {


	public static String describeConditions() {
		UnitSystem system = UnitSystems.getCurrent();
		String list = "";
		int n = AspectNames.ASPECT_IDS.length;

		for (int i = 0; i < n; i++) {
			String id = AspectNames.ASPECT_IDS[i];
			// The pressureLevel aspect is left out of the summary.
			if (CommonUtils.safeEquals(id, "pressureLevel")) continue;
			String unit = system.getUnit(id);
			if (i != 0) {
				list += ", ";
			}

			// Each unit is turned into its translated short label, and the labels are joined with
			// commas.
			list += LocaleStrings.translate(UnitLabels.getRawPostfix(unit));
		}

		// Systems other than custom wrap the list in their translated name, for example "Name (a,
		// b)"; the custom system returns the bare list.
		if (!CommonUtils.safeEquals(system.getId(), "custom")) {
			list = LocaleStrings.translate(system.getDisplayName()) + " (" + list + ")";
		}
		return list;
	}

	/**
	 * Returns Android string identified by key from the framework,
	 * or the fallback when the framework has no such string.
	 */
	public static String getSystemStringOr(String key, String fallback)
	{
		int i = android.content.res.Resources.getSystem().getIdentifier(key, "string", "android");
		// getIdentifier returns 0 when the framework has no string with that key.
		if (i == 0) return fallback;
		return Resources.getSystem().getString(i);
	}
}
