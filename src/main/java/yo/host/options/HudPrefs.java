/*
 * Reads and writes heads-up display preferences kept in the shared Options JSON under the "ui/hud"
 * path, with nested objects for the landscape organizer and the location search. Getters fetch
 * with doEdit false through Options.geti(false) and fall back to defaults: visible and
 * keyboardVisible default to true, and lastGeoLocationId defaults to null. Setters fetch with
 * doEdit true, store the value, then call Options.getWrite().invalidate() so the change is
 * registered.
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

public class HudPrefs {
	private static JSONObject getHudJson(boolean doEdit) {
		return JsonUtil.getObjectOrCreate(Options.geti(doEdit).getJson(), "ui/hud", doEdit);
	}

	public static String getLastGeoLocationId() {
		return JsonUtil.getStringOr(getLandscapeOrganizerJson(false), "lastGeoLocationId", null);
	}

	private static JSONObject getLandscapeOrganizerJson(boolean doEdit) {
		return JsonUtil.getObjectOrCreate(getHudJson(doEdit), "landscapeOrganizer", doEdit);
	}

	private static JSONObject getLocationSearchJson(boolean doEdit) {
		return JsonUtil.getObjectOrCreate(getHudJson(doEdit), "locationSearchController", doEdit);
	}

	public static boolean isUiElementVisible(String name) {
		// The path is built from the given name, so isUiElementVisible("hud") reads the same
		// "ui/hud" object and "visible" key as isHudVisible.
		JSONObject json = JsonUtil.getObjectOrCreate(Options.getRead().getJson(), "ui/" + name, false);
		return JsonUtil.getBooleanOr(json, "visible", true);
	}

	public static boolean isHudVisible() {
		return JsonUtil.getBooleanOr(getHudJson(false), "visible", true);
	}

	public static boolean isKeyboardVisible() {
		return JsonUtil.getBooleanOr(getLocationSearchJson(false), "keyboardVisible", true);
	}

	public static void setHudVisible(boolean hudVisible) {
		JsonUtil.putBoolean(getHudJson(true), "visible", hudVisible);
		Options.getWrite().invalidate();
	}

	public static void setLastGeoLocationId(String value) {
		JSONObject json = getLandscapeOrganizerJson(true);
		JsonUtil.putString(json, "lastGeoLocationId", value);
		Options.getWrite().invalidate();
	}

	public static void setKeyboardVisible(boolean visible) {
		JsonUtil.putBoolean(getLocationSearchJson(true), "keyboardVisible", visible);
		Options.getWrite().invalidate();
	}

}
