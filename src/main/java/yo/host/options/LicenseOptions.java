/*
 * Keeps the trial start time as a GMT string in a "license" sub-object of the options JSON, while
 * the unlimited state is read from the model's info registry and is not stored here.
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import rs.lib.mp.time.Clock;
import yo.host.HostManager;
import yo.lib.model.repository.Options;

public class LicenseOptions {
	private static JSONObject getLicenseJson(boolean write) {
		JSONObject json = JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "license", write);
		if(write) {
			Options.getWrite().invalidate();
		}
		return json;
	}

	public static long getTrialStartTime() {
		return Clock.parseTime(JsonUtil.getStringOr(getLicenseJson(false), "trialStartGmt", null));
	}
	
	public static void setTrialStartTime(long moment) {
		JsonUtil.putString(getLicenseJson(true), "trialStartGmt", Clock.formatGmt(moment));
		Options.getWrite().invalidate();
	}

	/**
	 * The licence in force is unlimited: what the store says was bought unlocks the paid features.
	 */
	public static boolean isUnlimited() {
		// Nothing in the options JSON affects this result.
		return HostManager.getInstance().getModel().getInfoRegistry().isUnlocked();
	}
}
