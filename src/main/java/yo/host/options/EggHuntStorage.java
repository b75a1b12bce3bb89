/*
 * Saves and restores egg hunt progress in the app options under "eggHunt", as a welcomeSeen flag
 * plus an "egg" array of one JSON object per egg. Loading applies each stored object to the egg
 * whose list index equals its "id". Saving rebuilds the whole node from the model's list and
 * invalidates the write options.
 */
package yo.host.options;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DebugLog;

import app.json.JsonUtil;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.repository.Options;

public class EggHuntStorage {
	private static JSONObject getEggHuntNode(boolean create) {
		return JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "eggHunt", create);
	}

	public static void loadEggs(EggHuntModel eggHuntModel) {
		JSONObject eggJson = null;
		ArrayList eggs = eggHuntModel.getEggs();
		JSONObject eggHuntNode = getEggHuntNode(false);
		if (eggHuntNode == null) {
			return;
		}
		int i;
		eggHuntModel.welcomeSeen = JsonUtil.getBooleanOr(eggHuntNode, "welcomeSeen", false);
		JSONArray eggsNode = JsonUtil.getArray(eggHuntNode, "egg");
		if (eggsNode == null) {
			return;
		}
		for (i = 0; i < eggsNode.length(); i++) {
			try {
				// On a bad entry eggJson keeps its previous value, so the previous egg may be applied
				// again.
				eggJson = eggsNode.getJSONObject(i);
			} catch (JSONException e) {
				DebugLog.logThrowable(e);
			}
			int id = JsonUtil.getIntOr(eggJson, "id", -1);
			if (id == -1) {
				DebugLog.logSevere("id not found for egg, node...\n" + eggJson);
			} else if (id > eggs.size() - 1) {
				DebugLog.logSevere("unexpected egg id");
			} else {
				Egg egg = (Egg) eggs.get(id);
				// found is read before readJson and applied after it, so setFound decides the
				// final found state.
				boolean isFound = JsonUtil.getBooleanOr(eggJson, "found", false);
				egg.readJson(eggJson);
				egg.setFound(isFound);
			}
		}
	}

	public static void saveEggs(EggHuntModel eggHuntModel) {
		ArrayList eggs = eggHuntModel.getEggs();
		JSONObject optionsJson = Options.getWrite().getJson();
		// The old node is dropped and a fresh one put in its place, so no entries from an earlier
		// save remain.
		JsonUtil.remove(optionsJson, "eggHunt");
		JSONObject eggHuntNode = new JSONObject();
		try {
			optionsJson.put("eggHunt", eggHuntNode);
		} catch (JSONException e) {
			DebugLog.logThrowable(e);
		}
		JSONArray eggsNode = new JSONArray();
		try {
			eggHuntNode.put("egg", eggsNode);
		} catch (JSONException e2) {
			DebugLog.logThrowable(e2);
		}
		JsonUtil.putBoolean(eggHuntNode, "welcomeSeen", eggHuntModel.welcomeSeen);
		for (int i = 0; i <eggs.size(); i++) {
			Egg egg = (Egg) eggs.get(i);
			// Null slots are skipped, so array positions can differ from egg indices; loading
			// matches by the "id" field instead.
			if (egg != null) {
				JSONObject eggJson = new JSONObject();
				egg.writeJson(eggJson);
				eggsNode.put(eggJson);
			}
		}
		Options.getWrite().invalidate();
	}
}
