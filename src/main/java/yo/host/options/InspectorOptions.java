/*
 * Stores inspector panel state in a "ui/inspector" sub-object of the options JSON. Until a
 * visibility value is stored, the default comes from the device type and screen shape.
 * getInspectorJson invalidates the write Options whenever it hands out a writable object.
 */
package yo.host.options;

import org.json.JSONObject;

import app.core.DeviceProfile;
import app.json.JsonUtil;
import rs.lib.mp.Density;
import yo.lib.model.repository.Options;

public class InspectorOptions {
	private static JSONObject getInspectorJson(boolean write) {
		JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "ui/inspector", write);
		if(write) {
			Options.getWrite().invalidate();
		}
		return json;
	}


	private static boolean isSmallScreen() {
		// Example: a scale factor of 2 gives a width of 542; with a height of 1280 px the ratio is
		// about 0.42, below 0.45, so the screen counts as small.
		int width = (int)(271 * Density.instance.getScaleFactor(DeviceProfile.sizeClass));
		float dLandscape = (float)width / DeviceProfile.getHeightPx();
		return dLandscape < 0.45f;
	}

	/**
	 * Returns whether inspector should be visible
	 * @return
	 */
	public static boolean isInspectorVisible() {
		// The default is true for a phone with a small screen, for a tablet or for leanback; a
		// stored "visible" value overrides it.
		return JsonUtil.getBooleanOr(getInspectorJson(false), "visible", DeviceProfile.isPhone && isSmallScreen() || DeviceProfile.isTablet || DeviceProfile.isLeanback);
	}
	
	/**
	 * Sets whether inspector should be visible
	 */
	public static void setInspectorVisible(boolean value) {
		JsonUtil.putBoolean(getInspectorJson(true), "visible", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Returns whether the page was changed
	 * @return
	 */
	public static boolean isPageChanged() {
		return JsonUtil.getBooleanOr(getInspectorJson(false), "pageChanged", false);
	}

	public static void markPageChanged() {
		JsonUtil.putBoolean(getInspectorJson(true), "pageChanged", true);
		Options.getWrite().invalidate();
	}
}
