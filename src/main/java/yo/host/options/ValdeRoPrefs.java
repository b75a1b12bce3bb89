package yo.host.options;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Read and write helpers for the "valdeRo" options object, which maps each sky eraser key to an
 * enabled flag.
 */
public class ValdeRoPrefs {
	/**
	 * With doEdit true the object is created if absent and the write options are invalidated, so
	 * even a read through this path marks the options changed.
	 */
	private static JSONObject getValdeRoJson(boolean doEdit) {
		JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(doEdit).getJson(), "valdeRo", doEdit);
		if (doEdit) Options.getWrite().invalidate();
		return json;
	}

	/**
	 * @return keys of enabled sky erasers.
	 */
	public List<String> getEnabledValdeRoKeys() {
		JSONObject json = getValdeRoJson(true);

		List<String> list = new ArrayList<>();
		// Keys whose value is false or not a boolean are skipped, so only explicitly enabled
		// erasers are returned.
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			boolean value = JsonUtil.getBooleanOr(json, key, false);
			if (value) {
				list.add(key);
			}
		}
		return list;
	}

	/**
	 * @return a Bundle object with keys of enabled sky erasers set to true.
	 */
	public android.os.Bundle toBundle() {
		List<String> keys = getEnabledValdeRoKeys();

		android.os.Bundle result = new android.os.Bundle();
		for(String key : keys) {
			result.putBoolean(key, true);
		}
		return result;
	}

	/**
	 * @param result a Bundle object with keys of sky erasers to set into prefs.
	 */
	public void applyBundle(android.os.Bundle result) {
		// Only true entries are applied; a false or absent key in the bundle never disables an
		// eraser already enabled in prefs.
		Iterator<String> it = result.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			boolean value = result.getBoolean(key, false);
			if (value) {
				enableValdeRo(key);
			}
		}
	}

	public void enableValdeRo(String id) {
		JSONObject json = getValdeRoJson(true);
		JsonUtil.putBoolean(json, id, true);
		Options.getWrite().invalidate();
	}

}
