/*
 * Stores the sound volume in the Options JSON under "sound", with the static volume field as the
 * fallback default.
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

public class SoundPrefs {
	/**
	 * Default volume.
	 */
	public static float volume = 0.5F;

	private static JSONObject getSoundJson(boolean doEdit) {
		JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(doEdit).getJson(), "sound", doEdit);
		if (doEdit) Options.getWrite().invalidate();
		return json;
	}

	public static float getVolume() {
		JSONObject json = getSoundJson(false);
		// An object with "enabled" but no "volume" maps to a fixed level: {"enabled":true} gives
		// 0.1 and {"enabled":false} gives 0. Otherwise a stored volume wins, and without one the
		// default 0.5 is returned.
		if (json != null && json.has("enabled") && !json.has("volume")) {
			if (JsonUtil.getBooleanOr(json, "enabled", false)) return 0.1f;
			else return 0f;
		}
		return JsonUtil.getFloat(json, "volume", volume);
	}

	public static void setVolume(float v) {
		JSONObject json = getSoundJson(true);
		JsonUtil.putDouble(json, "volume", v);
		Options.getWrite().invalidate();
	}

}
