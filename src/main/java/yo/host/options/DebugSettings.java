/*
 * Reads and writes developer settings stored as JSON in the app options: flat keys under "debug"
 * and parallax keys under "debug/parallax". Getters fetch the node with create false and fall back
 * to a default when the key is missing, so reading never adds nodes. Setters fetch it with create
 * true, write the key and invalidate the write options. Fetching with create true also posts an
 * invalidator to the controller thread, so a setter invalidates once at the call and again later
 * on that thread.
 */
package yo.host.options;

import org.json.JSONObject;

import app.core.SystemContext;

import app.json.JsonUtil;

import rs.lib.mp.Flags;
import rs.lib.mp.display.Point2;

import yo.host.startup.HostModel;
import yo.host.startup.StoreConfig;

import yo.lib.model.repository.Options;

public class DebugSettings {
	public static final ParallaxSettings parallax = new ParallaxSettings();

	public static boolean isDebugOptionC() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "c", false);
	}

	public static String getLocationService() {
		// Defaults to "huawei_fused" when the store config is the Huawei store and to
		// "google_fused" otherwise.
		return JsonUtil.getStringOr(getDebugNode(false), "location_service", StoreConfig.store.equals(HostModel.Store.HUAWEI) ? "huawei_fused" : "google_fused");
	}

	public static int getMinimalHoursToFillScreen() {
		// Gives 15 hours when no value is stored.
		return JsonUtil.getIntOr(getDebugNode(false), "minimal_hours_to_fill_screen", 15);
	}

	/**
	 * With create false the node is looked up through geti(false) and nothing is added or posted;
	 * with create true it is made if missing and DebugInvalidator is queued on the controller.
	 */
	private static JSONObject getDebugNode(final boolean create) {
		JSONObject debugNode = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "debug", create);
		if (create) {
			SystemContext.requireInstance().controller.post(DebugInvalidator.INSTANCE);
		}
		return debugNode;
	}

	public static String getServerUrl() {
		return JsonUtil.getStringOr(getDebugNode(false), "serverUrl", null);
	}

	/**
	 * Where the app fetches a fixed address of its servers from: with the server URL set (in a build with
	 * Flags.extraFlag, once the options are loaded) that URL followed by path (where it serves the same),
	 * else the fixed address.
	 */
	public static String toServerUrl(String fixedUrl, String path) {
		Options options = Options.getToLoad();
		String serverUrl = Flags.extraFlag && options != null && options.isLoaded() ? getServerUrl() : null;
		return serverUrl != null ? serverUrl + path : fixedUrl;
	}

	public static boolean isOn() {
		// When no "on" key is stored, debug mode follows the verbose logging flag.
		return JsonUtil.getBooleanOr(getDebugNode(false), "on", Flags.verboseLogEnabled);
	}

	public static boolean isFpsCounterEnabled() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "fpsCounter", false);
	}

	public static boolean isLandscapesLockingDisabled() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "isLandscapesLockingDisabled", false);
	}

	public static boolean isNanoMonitorEnabled() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "nanoMonitor", false);
	}

	public static boolean isPanelVisible() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "panel", false);
	}

	public static boolean isSplashAdsDisabled() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "isSplashAdsDisabled", false);
	}

	public static boolean isTomorrowVisible() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "tomorrowVisible", false);
	}

	public static boolean isVisible() {
		return JsonUtil.getBooleanOr(getDebugNode(false), "visibility", false);
	}

	public static void setOn(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "on", value);
		Options.getWrite().invalidate();
	}

	public static void setLandscapesLockingDisabled(boolean z) {
		JsonUtil.putBoolean(getDebugNode(true), "isLandscapesLockingDisabled", z);
		Options.getWrite().invalidate();
	}

	public static void setSplashAdsDisabled(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "isSplashAdsDisabled", value);
		Options.getWrite().invalidate();
	}

	public static void setFpsCounterEnabled(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "fpsCounter", value);
		Options.getWrite().invalidate();
	}

	public static void setLocationService(String value) {
		JsonUtil.putString(getDebugNode(true), "location_service", value);
		Options.getWrite().invalidate();
	}

	public static void setMinimalHoursToFillScreen(int hours) {
		JsonUtil.putInt(getDebugNode(true), "minimal_hours_to_fill_screen", hours);
		Options.getWrite().invalidate();
	}

	public static void setNanoMonitorEnabled(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "nanoMonitor", value);
		Options.getWrite().invalidate();
	}

	public static void setPanelVisible(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "panel", value);
		Options.getWrite().invalidate();
	}

	public static void setServerUrl(String url) {
		JsonUtil.putString(getDebugNode(true), "serverUrl", url);
		Options.getWrite().invalidate();
	}

	public static void setTomorrowVisible(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "tomorrowVisible", value);
		Options.getWrite().invalidate();
	}

	public static void setVisible(boolean value) {
		JsonUtil.putBoolean(getDebugNode(true), "visibility", value);
		Options.getWrite().invalidate();
	}

	public static class ParallaxSettings {
		public static float getFocus() {
			// NaN stands for no stored focus, which callers can test with Float.isNaN.
			return JsonUtil.getFloat(getParallaxNode(false), "focus", Float.NaN);
		}

		/**
		 * Follows the same pattern as getDebugNode one level deeper, at the "debug/parallax" path,
		 * and posts ParallaxInvalidator instead.
		 */
		private static JSONObject getParallaxNode(final boolean create) {
			JSONObject node = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "debug/parallax", create);
			if (create) {
				SystemContext.requireInstance().controller.post(ParallaxInvalidator.INSTANCE);
			}
			return node;
		}

		public static int getQuality() {
			// Gives -1 when no quality is stored.
			return JsonUtil.getIntOr(getParallaxNode(false), "quality", -1);
		}

		public static void loadRadius(Point2 out) {
			// Looks up the "radius" subobject without creating anything; a missing x or y comes
			// back as NaN in out.
			JSONObject radiusNode = JsonUtil.getObjectOrCreate(getParallaxNode(false), "radius", false);
			out.x = JsonUtil.getFloat(radiusNode, "x", Float.NaN);
			out.y = JsonUtil.getFloat(radiusNode, "y", Float.NaN);
		}

		public static float getSpeedRps() {
			return JsonUtil.getFloat(getParallaxNode(false), "speedRps", Float.NaN);
		}

		public static boolean isEnabled() {
			return JsonUtil.getBooleanOr(getParallaxNode(false), "enabled", false);
		}

		public static boolean isPanelVisible() {
			return JsonUtil.getBooleanOr(getParallaxNode(false), "panel", false);
		}

		public static boolean isRadiusLocked() {
			return JsonUtil.getBooleanOr(getParallaxNode(false), "radiusLock", false);
		}

		public static boolean isSpeedVisible() {
			return JsonUtil.getBooleanOr(getParallaxNode(false), "speedVisible", false);
		}

		public static void setEnabled(boolean value) {
			JsonUtil.putBoolean(getParallaxNode(true), "enabled", value);
			Options.getWrite().invalidate();
		}

		public static void setFocus(float focus) {
			// Writes only when the value differs from the stored one, so repeated calls with the
			// same focus skip the invalidation. When nothing is stored, getFocus gives NaN, which
			// is unequal to every value, so that first call always writes.
			if (getFocus() != focus) {
				JsonUtil.putDouble(getParallaxNode(true), "focus", focus);
				Options.getWrite().invalidate();
			}
		}

		public static void setPanelVisible(boolean value) {
			JsonUtil.putBoolean(getParallaxNode(true), "panel", value);
			Options.getWrite().invalidate();
		}

		public static void setQuality(int quality) {
			JsonUtil.putInt(getParallaxNode(true), "quality", quality);
			Options.getWrite().invalidate();
		}

		public static void saveRadius(Point2 radius) {
			// Creates the radius subobject if needed and writes both components as doubles,
			// invalidating once for the pair.
			JSONObject radiusNode = JsonUtil.getObjectOrCreate(getParallaxNode(true), "radius", true);
			JsonUtil.putDouble(radiusNode, "x", radius.x);
			JsonUtil.putDouble(radiusNode, "y", radius.y);
			Options.getWrite().invalidate();
		}

		public static void setRadiusLocked(boolean value) {
			JsonUtil.putBoolean(getParallaxNode(true), "radiusLock", value);
			Options.getWrite().invalidate();
		}

		public static void setSpeedRps(float speedRps) {
			// Uses the same change check as setFocus: a stored 2.0 and a call with 2.0 leave the
			// options untouched.
			if (getSpeedRps() != speedRps) {
				JsonUtil.putDouble(getParallaxNode(true), "speedRps", speedRps);
				Options.getWrite().invalidate();
			}
		}

		public static void setSpeedVisible(boolean value) {
			JsonUtil.putBoolean(getParallaxNode(true), "speedVisible", value);
			Options.getWrite().invalidate();
		}
	}
}
