/*
 * Reads and writes notification settings in a "notification" sub-object of the options JSON, with
 * separate sub-objects for rain, temperature and temperature leap. Most setters compare with the
 * current value, default included, and return early when nothing changes. Marking notifications as
 * blocked by the system resets the "temperatureNotificationMissing" offer in OfferOptions, and
 * clearing that state logs an analytics event. getTheme swaps the stored "default" theme for "day"
 * on certain devices.
 */
package yo.host.options;

import android.os.Build;

import org.json.JSONObject;

import app.core.DeviceProfile;
import app.json.JsonUtil;
import rs.lib.mp.Analytics2;
import rs.lib.mp.Flags;
import yo.host.HostManager;
import yo.host.startup.LicenseInfo;
import yo.lib.model.repository.Options;

/**
 * Options related to notifications
  */
public class NotificationOptions {

	/**
	 * With write true the sub-object is created if needed and the write Options is invalidated
	 * before it is returned, so setters invalidate both here and after writing.
	 */
	private static JSONObject getNotificationJson(boolean write) {
		JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "notification", write);
		if(write) Options.getWrite().invalidate();
		return json;
	}

	public static boolean isEnabled() {
		// Notifications count as enabled until a false value is stored.
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enable", true);
	}

	public static void setEnabled(boolean value) {
		if(isEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enable", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isSystemBlocked() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "systemBlocked", false);
	}

	public static void setSystemBlocked(boolean value) {
		if(isSystemBlocked() == value) return;
		// The side effect runs before the new value is stored, and only on a real change because
		// of the guard above; e.g. false to true resets the offer's launch count to 0 and its
		// delta to the default of 2.
		if (value) {
			OfferOptions.resetOffer("temperatureNotificationMissing");
		} else Analytics2.logEvent("temperature_notification_recovered", null);
		JsonUtil.putBoolean(getNotificationJson(true), "systemBlocked", value);
		Options.getWrite().invalidate();
	}

	public static void setEnableOnLockScreen(boolean value) {
		if(isEnableOnLockScreen() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", value);
		Options.getWrite().invalidate();
	}

	public static boolean isEnableOnLockScreen() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableOnLockScreen", true);
	}

	public static boolean isLandscapeNotificationsEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableLandscapeNotifications", true);
	}
	
	public static void setLandscapeNotificationsEnabled(boolean value) {
		if(isLandscapeNotificationsEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isForecastEnabled() {
		LicenseInfo licenseInfo = HostManager.getInstance().getModel().getInfoRegistry();
		// The default is true when the info registry reports unlocked or Flags.enabled is set; a
		// stored "enableForecast" overrides it either way.
		boolean defaultValue = (licenseInfo.isUnlocked() && licenseInfo.isUnlocked()) || Flags.enabled;
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableForecast", defaultValue);
	}

	public static void setForecastEnabled(boolean value) {
		if(isForecastEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isRainEnabled() {
		// Reads "enabled" from the "rain" sub-object, defaulting to true.
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "rain"), "enabled",  true);
	}

	public static void setRainEnabled(boolean value) {
		if(isRainEnabled() == value) return;
		// The "rain" sub-object is created on write if missing.
		JsonUtil.putBoolean(JsonUtil.getObjectOrCreate(getNotificationJson(true), "rain", true), "enabled", value);
		Options.getWrite().invalidate();
	}

	public static boolean isTemperatureEnabled() {
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "temperature"), "enabled",  true);
	}

	public static boolean isTemperatureLeapEnabled() {
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "temperature_leap"), "enabled",  true);
	}

	public static void setTemperatureEnabled(boolean value) {
		if(isTemperatureEnabled() == value) return;
		JsonUtil.putBoolean(JsonUtil.getObjectOrCreate(getNotificationJson(true), "temperature", true), "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setTemperatureLeapEnabled(boolean value) {
		if(isTemperatureLeapEnabled() == value) return;
		JsonUtil.putBoolean(JsonUtil.getObjectOrCreate(getNotificationJson(true), "temperature_leap", true), "enabled", value);
		Options.getWrite().invalidate();
	}

	public static String getTheme() {
		JSONObject notificationJson = getNotificationJson(false);
		String manufacturer = Build.MANUFACTURER;
		// Matches on the lower-cased manufacturer name and excludes models whose name contains
		// either of two substrings.
		boolean isHuawei = manufacturer.toLowerCase().indexOf("Huawei".toLowerCase()) != -1 && Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
		// A device is a candidate when its manufacturer name contains one of several names; one of
		// them qualifies only below API level 28.
		boolean isCandidate =
				(DeviceProfile.isXiaomi && Build.VERSION.SDK_INT < 28) ||
				isHuawei ||
				manufacturer.toLowerCase().indexOf("Letv".toLowerCase()) != -1 ||
				manufacturer.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1 ||
				manufacturer.toLowerCase().indexOf("asus".toLowerCase()) != -1 ||
				manufacturer.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1 ||
				manufacturer.toLowerCase().indexOf("nubia".toLowerCase()) != -1;

		String theme = JsonUtil.getStringOr(notificationJson, "theme", "default");
		// Only "default" is replaced, compared case-insensitively: a missing or "default" theme on
		// a candidate device returns "day", and any other stored id is returned unchanged.
		if (isCandidate && "default".equalsIgnoreCase(theme)) theme = "day";
		return theme;
	}

	public static void setTheme(String id) {
		// Stores the id as given; getTheme may still map a stored "default" to "day".
		JsonUtil.putString(getNotificationJson(true), "theme", id);
		Options.getWrite().invalidate();
	}
}
