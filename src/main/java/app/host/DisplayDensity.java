/*
 * Computes, on the first getInstance call, one density number for the process: a fixed value for
 * listed device models, or else half the display dpi plus the navigation bar height. The model
 * checks run one after another, so where several match, the last one wins. customDensity is set
 * only for some of the listed models.
 */
package app.host;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import app.core.SystemContext;
import util.MemoryInfo;

public class DisplayDensity {
	//@formatter:off
	private static DisplayDensity instance;
	/**
	 * Lazy singleton: the density is computed once, in the constructor, and never recomputed.
	 */
	public static synchronized DisplayDensity getInstance () {
        if (instance == null)
            instance = new DisplayDensity();
            
        return instance;
	}
	//@formatter:on
	
	private int density = -1;
	private int lastDensity = -1;
	/**
	 * True only for the entries that set customSet; other listed models still leave it false.
	 */
	private boolean customDensity = false;

	private DisplayDensity() {
		computeDensity();
	}

	// Known device models get a fixed density, others fall back to the display dpi.
	private int computeDensity() {
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		boolean customSet = false;
		int result = -1;


		if ("HTC Incredible S".equals(model)) {
			result = 78;
			customSet = true;
		}
		if ("HTC One X".equals(model)) {
			result = 110;
			customSet = true;
		}
		if ("HTC One_M8".equals(model)) {
			result = 310;
			customSet = true;
		}
		if ("ME173X".equals(model)) {
			result = 130;
		}
		if ("SPH-M820-BST".equals(model)) {
			result = 80;
			customSet = true;
		}
		if ("SPH-L720".equals(model)) {
			result = 170;
			customSet = true;
		}
		if ("SM-A510".equals(model)) {
			result = 270;
		}
		if ("SM-G930F".equals(model)) {
			result = 460;
		}
		if ("SM-P601".equals(model)) {
			result = 60;
		}
		if ("SM-N900".equals(model) || "SM-N900A".equals(model)) {
			result = 400;
		}
		if ("SM-N910F".equals(model)) {
			result = 520;
		}
		if ("SM-N9005".equals(model)) {
			result = 320;
		}
		if ("SM-S890L".equals(model)) {
			result = 130;
		}
		if ("SM-T705".equals(model)) {
			result = 175;
		}
		if ("C5170".equals(model) || "C5155".equals(model)) {
			result = 66;
		}
        if("\u04216603".equals(model)) {
            result = 340;
        }
        if ("GT-I9190".equalsIgnoreCase(model)) {
			result = 150;
		}
		// Matches when the model is a substring of the literal: "GT-I930" and "GT-I93" match, but
		// "GT-I9300" does not.
		if ("GT-I930".indexOf(model) != -1) {
			result = 210;
		}
		if ("GT-I9505".equalsIgnoreCase(model)) {
			result = 290;
		}
		if ("GT-N7000".equalsIgnoreCase(model)) {
			result = 200;
		}
		if ("GT-N7100".equalsIgnoreCase(model)) {
			result = 170;
		}
		if ("IQ238".equals(model)) {
			result = 90;
			customSet = true;
		}
		// These entries also require a matching manufacturer, not just the model.
		if ("M1".equals(model) && "HT".equals(manufacturer)) {
			result = 90;
		}
		if ("ALCATEL ONE TOUCH 7047D".equals(model) && "TCT".equals(manufacturer)) {
			result = 100;
		}
		if ("Philips W3500".equals(model) && "Philips".equals(manufacturer)) {
			result = 100;
		}

		if ("K01A".equals(model) && "asus".equals(manufacturer)) {
			result = 120;
		}
		if ("MT13".equals(model)) {
			result = 190;
		}

		if ("Lenovo K900_ROW".equalsIgnoreCase(model)) {
			result = 260;
		}
		if ("Lenovo A7000-a".equalsIgnoreCase(model)) {
			result = 200;
		}

		if ("A1-840FHD".equals(model)) {
			result = 285;
		}

		if ("D6653".equals(model)) {
			result = 105;
		}
		if ("D6503".equals(model)) {
			result = 420;
		}

		if ("ZTE V807".equals(model)) {
			result = 70;
		}

		if ("LG-D802".equals(model)) {
			result = 400;
		}

		if ("7043K".equals(model)) {
			result = 100;
		}
		if ("M353".equals(model)) {
			result = 200;
		}


		// "Pixel XL" gets 470; any other model starting with "Pixel", for example "Pixel 6", gets
		// 400.
		if (model.equals("Pixel XL")) {
			result = 470;
			customSet = true;
		} else
		if (model.equals("Pixel") || model.startsWith("Pixel")) {
			result = 400;
			customSet = true;
		}


		if ("Android SDK built for x86".equals(model)) {
			result = 400;
			customSet = true;
		}
        if ("Nexus 5".equals(model)) {
			result = 460;
		}

		// Example: densityDpi 480 gives 240, and when MemoryInfo reports a navigation bar, its
		// height value from MemoryInfo is added on top.
		if (result == -1) {
			// detect from dpi
			Context ctx = SystemContext.requireInstance().getContext();
			DisplayMetrics dpm = ctx.getResources().getDisplayMetrics();
			int dpi = (int) (dpm.densityDpi * 0.5f);

			if (MemoryInfo.hasNavBar(ctx)) {
				dpi += MemoryInfo.getNavBarHeight(ctx);
			}
			result = dpi;
		}
		
		density = result;
		lastDensity = result;
		customDensity = customSet;
		return result;
	}
	
	public int getDensity() {
		return density;
	}
	
	public boolean isCustomDensity() {
		return customDensity;
	}
	
	
}
