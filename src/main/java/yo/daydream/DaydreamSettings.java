/*
 * Reads and writes dream-mode preferences kept in a "dream" object inside the shared options JSON,
 * with the volume nested one level deeper under "sound". Getters open the options in read mode and
 * fall back to defaults: false for the flags and 0 for volume. Setters request the same objects
 * with the write flag, then invalidate the write options.
 */
package yo.daydream;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class DaydreamSettings {
	public static boolean isFullscreen() {
		JSONObject dream = getDreamJson(false);
		return JsonUtil.getBooleanOr(dream, "fullscreen", false);
	}

	public static void setFullscreen(boolean b) {
		JSONObject dream = getDreamJson(true);
		JsonUtil.putBoolean(dream, "fullscreen", b);
		Options.getWrite().invalidate();
	}


	public static float getVolume() {
		JSONObject sound = getSoundJson(false);
		return JsonUtil.getFloat(sound, "volume", 0);
	}

	/**
	 * The volume is written with putDouble but read back with getFloat, so it is kept only to
	 * float precision.
	 */
	public static void setVolume(float volume) {
		JSONObject sound = getSoundJson(true);
		JsonUtil.putDouble(sound, "volume", volume);
		Options.getWrite().invalidate();
	}

	public static boolean isNightMode() {
		JSONObject dream = getDreamJson(false);
		return JsonUtil.getBooleanOr(dream, "nightMode", false);
	}

	public static void setNightMode(boolean b) {
		JSONObject dream = getDreamJson(true);
		JsonUtil.putBoolean(dream, "nightMode", b);
		Options.getWrite().invalidate();
	}

	private static JSONObject getSoundJson(boolean writeMode) {
		JSONObject dream = getDreamJson(writeMode);
		return JsonUtil.getJsonObject(dream, "sound", writeMode);
	}

	/**
	 * Every accessor goes through here, so the flag decides both which Options instance supplies
	 * the JSON and how the "dream" object is looked up.
	 */
	private static JSONObject getDreamJson(boolean writeMode) {
		JSONObject options = Options.geti(writeMode).getJson();
		return JsonUtil.getJsonObject(options, "dream", writeMode);
	}
}
