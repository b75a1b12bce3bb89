/*
 * Stores state under the "game/football" options node: a high score and flags for whether the
 * prize was granted and whether the game was seen. Getters read without creating the node, and
 * setters write and invalidate only when the stored value changes.
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.repository.Options;

public class FootballOptions {
	public static long getHighScore() {
		return JsonUtil.getLongOr(getFootballNode(false), "highScore", 0L);
	}

	private static JSONObject getFootballNode(boolean create) {
		return JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "game/football", create);
	}

	public static void grantPrize() {
		if (!isPrizeGranted()) {
			JsonUtil.putBoolean(getFootballNode(true), "prizeGranted", true);
			Options.getWrite().invalidate();
		}
	}

	public static void markSeen() {
		if (!isSeen()) {
			JsonUtil.putBoolean(getFootballNode(true), "seen", true);
			Options.getWrite().invalidate();
		}
	}

	public static boolean isPrizeGranted() {
		return JsonUtil.getBooleanOr(getFootballNode(false), "prizeGranted", false);
	}

	public static boolean isSeen() {
		return JsonUtil.getBooleanOr(getFootballNode(false), "seen", false);
	}

	public static void setHighScore(long score) {
		// The stored score is cast to float for the compare, so values equal as floats skip the
		// write.
		if (((float) getHighScore()) != score) {
			JsonUtil.putLong(getFootballNode(true), "highScore", score);
			Options.getWrite().invalidate();
		}
	}
}
