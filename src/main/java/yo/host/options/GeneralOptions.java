/*
 * Static accessors over two stores: plain key/value settings in the Android SharedPreferences from
 * SystemContext, and a JSON tree owned by Options, which holds most flags, counters and
 * timestamps. JSON reads go through getOptionsJson(false) and writes through getOptionsJson(true).
 * Every JSON setter ends by calling invalidate on Options.getWrite() after it changes the tree.
 * Times are kept as GMT strings written by Clock.formatGmt and turned back into milliseconds by
 * Clock.parseTime. Nested groups such as guides, parallax, fun, selected landscapes and app update
 * data live in sub-objects that are created only on the write path.
 */
package yo.host.options;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import app.core.DebugLog;
import app.core.SystemContext;
import app.json.JsonUtil;
import rs.lib.mp.Flags;
import rs.lib.mp.time.Clock;
import yo.lib.model.repository.Options;

public class GeneralOptions {
	/**
	 * 30 days in normal state.
	 * 1 day in extraFlag state.
	 * 10 seconds in 'verboseLogEnabled' state.
	 */
	public static final long checkIntervalMs = Flags.verboseLogEnabled? 10*1000 : !Flags.extraFlag ? 30 * 86400000L : 86400000L; // 10 seconds




	/**
	 * Logs, then stores with apply(), which updates the in-memory preferences at once and queues
	 * the disk write asynchronously.
	 */
	public static void setBooleanPref(String n, boolean v) {
		DebugLog.logFormattedTagged("OptionsGeneral", "setBoolean: %s -> %b", n, v);
		SystemContext.requireInstance().getPreferences().edit().putBoolean(n, v).apply();
	}

	/**
	 * Returns defaultValue when the key has never been written.
	 */
	public static boolean getBooleanPref(String n, boolean defaultValue) {
		return SystemContext.requireInstance().getPreferences().getBoolean(n, defaultValue);
	}

	/**
	 * Same pattern as setBooleanPref for int values, logged through DebugLog before the write.
	 */
	public static void setIntPref(String n, int v) {
		DebugLog.logFormattedTagged("OptionsGeneral", "setLong: %s -> %d", n, v);
		SystemContext.requireInstance().getPreferences().edit().putInt(n, v).apply();
	}

	public static int getIntPref(String n, int defaultValue) {
		return SystemContext.requireInstance().getPreferences().getInt(n, defaultValue);
	}

	/**
	 * Long variant of the same log-then-apply pattern.
	 */
	public static void setLongPref(String n, long v) {
		DebugLog.logFormattedTagged("OptionsGeneral", "setLong: %s -> %d", n, v);
		SystemContext.requireInstance().getPreferences().edit().putLong(n, v).apply();
	}

	public static long getLongPref(String n, long defaultValue) {
		return SystemContext.requireInstance().getPreferences().getLong(n, defaultValue);
	}

	/**
	 * Writes without logging; on Android a null value removes the key.
	 */
	public static void setStringPref(String k, String value) {
		SystemContext.requireInstance().getPreferences().edit().putString(k, value).apply();
	}

	/**
	 * Returns null when the key is absent, and getAppDestroyTime and getActivityStopTime pass that
	 * null straight to Clock.parseTime.
	 */
	public static String getStringPref(String k) {
		return SystemContext.requireInstance().getPreferences().getString(k, null);
	}

	/**
	 * -1 means no launch count has been stored yet.
	 */
	public static long getLaunchCount() {
		return SystemContext.requireInstance().getPreferences().getLong("launchCount", -1);
	}

	/**
	 * Uses commit() rather than apply(), so the count is written synchronously and is on disk
	 * before the method returns.
	 */
	public static void setLaunchCount(long v) {
		SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
		editor.putLong("launchCount", v);
		editor.commit();
	}



	/**
	 * Stored as a formatted GMT string under "nextFilesPurgeGmt" rather than as a long, the same
	 * scheme the JSON timestamps use.
	 */
	public static void setNextFilesPurgeTime(long utc) {
		SharedPreferences.Editor editor = SystemContext.requireInstance().getPreferences().edit();
		editor.putString("nextFilesPurgeGmt", Clock.formatGmt(utc));
		editor.apply();
	}

	/**
	 * A missing key gives null, and the result is whatever Clock.parseTime yields for null.
	 */
	public static long getNextFilesPurgeTime() {
		String timestamp = SystemContext.requireInstance().getPreferences().getString("nextFilesPurgeGmt", null);
		return Clock.parseTime(timestamp);
	}

	/**
	 * App destroy and activity stop times share the string-timestamp scheme through setStringPref.
	 */
	public static void setAppDestroyTime(long time) {
		setStringPref("appDestroyTimestamp", Clock.formatGmt(time));
	}

	public static long getAppDestroyTime() {
		return Clock.parseTime(getStringPref("appDestroyTimestamp"));
	}

	public static void setActivitySessionCount(long value) {
		setLongPref("activity_session_count", value);
	}

	/**
	 * Defaults to 1, not 0, when no session count was stored.
	 */
	public static long getActivitySessionCount() {
		return GeneralOptions.getLongPref("activity_session_count", 1);
	}

	public static void setActivityStopTime(long time) {
		setStringPref("activity_stop_timestamp", Clock.formatGmt(time));
	}

	public static long getActivityStopTime() {
		return Clock.parseTime(getStringPref("activity_stop_timestamp"));
	}

	/**
	 * @param name - option name
	 * @param defaultValue - default value
	 * @return option value, if not found the default value is returned
	 */
	public static long getLongOption(String name, long defaultValue) {
		// A missing key yields defaultValue.
		return JsonUtil.getLongOr(getOptionsJson(false), name, defaultValue);
	}

	public static void putLongOption(String name, long value) {
		DebugLog.logFormattedTagged("OptionsGeneral", "putOption: %s -> %d", name, value);
		// Writes into the root object returned for writing, then invalidates so the write Options
		// sees the change.
		JsonUtil.putLong(getOptionsJson(true), name, value);
		Options.getWrite().invalidate();
	}

	public static void putStringOption(String name, String value) {
		DebugLog.logFormattedTagged("OptionsGeneral", "putOption: %s -> %s", name, value);
		JsonUtil.putString(getOptionsJson(true), name, value);
		Options.getWrite().invalidate();
	}
	/**
	 * 
	 * @param name
	 * @return<br>
	 * null - no such option<br>
	 * otherwise the option value<br>
	 */
	public static String getStringOption(String name) {
		return JsonUtil.getStringOr(getOptionsJson(false), name, null);
	}

	/**
	 * Returns null for both a missing option and an empty string; any other text is handed to
	 * Uri.parse.
	 */
	public static Uri getUriOption(String name) {
		String uriString = getStringOption(name);
		if(TextUtils.isEmpty(uriString)) return null;
		return Uri.parse(uriString);
	}

	/**
	 * Passes the write flag to Options.geti and returns that instance's root JSON object; every
	 * JSON-backed option in this class is read or written through it.
	 */
	private static JSONObject getOptionsJson(boolean write) {
		Options options = Options.geti(write);
		return options.getJson();
	}

	/**
	 * Returns whether the user should be asked for exit confirmation.
	 * @return
	 */
	public static boolean isShowExitConfirmation() {
		// Defaults to true when the key has never been stored.
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExitConfirmation", true);
	}

	public static void setShowExitConfirmation(boolean value) {
		// Returns early when the stored or default value already equals value, so no write or
		// invalidate happens; with the default of true, setShowExitConfirmation(true) on a fresh
		// tree stores nothing.
		if(isShowExitConfirmation() == value) return;
		JsonUtil.putBoolean(getOptionsJson(true), "showExitConfirmation", value);
		Options.getWrite().invalidate();
	}

	public static boolean isShowExternalStorageAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showExternalStorageAlert", true);
	}

	/**
	 * Unlike setShowExitConfirmation, this writes and invalidates even when the value is
	 * unchanged.
	 */
	public static void setShowExternalStorageAlert(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "showExternalStorageAlert", value);
		Options.getWrite().invalidate();
	}

	public static boolean isAnimatePhotoLandscapes() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "animatePhotoLandscapes", true);
	}

	public static void setAnimatePhotoLandscapes(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "animatePhotoLandscapes", value);
		Options.getWrite().invalidate();
	}



	/**
	 * Read-only here, with a default of true.
	 */
	public static boolean isShowUnlimitedVsFreeAlert() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showUnlimitedVsFreeAlert", true);
	}
	
	
	public static boolean isSkipPsi() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "skipPsi", false);
	}
	
	
	public static void setSkipPsi(boolean value) {
		// Same skip-if-unchanged guard; the default is false, so setSkipPsi(false) on a fresh tree
		// stores nothing.
		if(isSkipPsi() == value) return;
		JsonUtil.putBoolean(getOptionsJson(true), "skipPsi", value);
		Options.getWrite().invalidate();
	}
	
	
	
	public static boolean isShowStatusBar() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "showStatusBar", true);
	}

	/**
	 * Looks up the "fun" sub-object in the root, forwarding write as the create flag.
	 */
	private static JSONObject getFunJson(boolean write) {
		return JsonUtil.getObjectOrCreate(getOptionsJson(false), "fun", write);
	}

	public static boolean isFunEnabled() {
		// Defaults to true when the "enabled" entry is missing.
		return JsonUtil.getBooleanOr(getFunJson(false), "enabled",  true);
	}

	public static void setFunEnabled(boolean enable) {
		JsonUtil.putBoolean(getFunJson(true), "enabled",  enable);
		Options.getWrite().invalidate();
	}

	public static int getInstallVersionCode() {
		// -1 when no install version code was recorded.
		return JsonUtil.getIntOr(getOptionsJson(false), "installVersionCode", -1);
	}

	public static void setInstallVersionCode(int value) {
		JsonUtil.putInt(getOptionsJson(true), "installVersionCode", value);
		Options.getWrite().invalidate();
	}

	public static boolean isLandscapeSelected() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeWasSelected", false);
	}

	public static void markLandscapeSelected() {
		// One-way flag: once true, later calls return at once, and nothing in this class clears
		// it.
		if(isLandscapeSelected()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "landscapeWasSelected", true);
		Options.getWrite().invalidate();
	}

	/**
	 * Returns whether the landscape with the given id was selected
	 * @param id
	 * @return
	 */
	public static boolean isLandscapeSelectedById(String id) {
		// Each selected landscape id is a key set to true inside "landscapesThatWereSelected"; an
		// id never marked gives false.
		return JsonUtil.getBooleanOr(getLandscapesSelectedJson(false), id, false);
	}

	private static JSONObject getLandscapesSelectedJson(boolean write) {
		return JsonUtil.getObjectOrCreate(getOptionsJson(false), "landscapesThatWereSelected", write);
	}

	public static void markNamedLandscapeSelected(String id) {
		// The guard skips the write and the extra invalidate when the id is already marked.
		if(isLandscapeSelectedById(id)) return;
		JsonUtil.putBoolean(getLandscapesSelectedJson(true), id, true);
		Options.getWrite().invalidate();
	}

	public static void markRateClicked() {
		// Records the current time as the click time; a later click overwrites it.
		String timestamp = Clock.formatGmt(Clock.now());
		JsonUtil.putString(getOptionsJson(true), "rateClickedGmt", timestamp);
		Options.getWrite().invalidate();
	}

	public static long getRateClickedTime() {
		String timestamp = JsonUtil.getStringOr(getOptionsJson(false), "rateClickedGmt", null);
		return Clock.parseTime(timestamp);
	}

	/**
	 *
	 * @return whether more than a day has passed since rate was clicked
	 */
	public static boolean isRateDue() {
		// Example: with a click stored at T and the current time T + 25 h, dt is 90,000,000 ms,
		// above 86,400,000, so the result is true; at T + 23 h it is false. A parsed time of 0
		// returns false at once.
		long clickTime = getRateClickedTime();
		if(clickTime == 0) return false;
		long dt = Clock.now() - clickTime;
		if(dt > 86400000L) return true;
		return false;
	}

	public static boolean isPhotoLandscapeMade() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "photoLandscapeMade", false);
	}

	public static void markPhotoLandscapeMade() {
		// One-way flag, like markLandscapeSelected.
		if(isPhotoLandscapeMade()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "photoLandscapeMade", true);
		Options.getWrite().invalidate();
	}

	
	
	
	public static boolean isTutorialComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialComplete", false);
	}
	
	public static void setTutorialComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialComplete", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isTutorialSwipeDownComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownComplete", false);
	}


	public static boolean isTutorialInspectorComplete() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialInspectorComplete", false);
	}


	public static void setTutorialInspectorComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialInspectorComplete", value);
		Options.getWrite().invalidate();
	}

	public static void setTutorialSwipeDownComplete(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownComplete", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isTutorialSwipeDownCancelled () {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "tutorialSwipeDownCancelled", false);
	}
	
	public static void setTutorialSwipeDownCancelled(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownCancelled", value);
		Options.getWrite().invalidate();
	}
	
	public static boolean isHudSwipedDown() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedDown", false);
	}
	
	
	public static void markHudSwipedDown() {
		// Set once; the guard avoids rewriting the flag and invalidating again.
		if(isHudSwipedDown()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedDown", true);
		Options.getWrite().invalidate();
	}
	
	
	
	
	public static boolean isHudSwipedUp() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wasHudSwipedUp", false);
	}


	public static void markHudSwipedUp() {
		if(isHudSwipedUp()) return;
		JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedUp", true);
		Options.getWrite().invalidate();
	}

	public static boolean isPhotoLandscapesUpgraded() {
		// Upgrade markers are set once by their mark methods and never cleared in this class.
		return JsonUtil.getBooleanOr(getOptionsJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
	}

	public static void markPhotoLandscapesUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getWrite().invalidate();
	}

	public static boolean isRegionsUpgraded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
	}

	public static void markRegionsUpgraded() {
		JsonUtil.putBoolean(getOptionsJson(true), "wereRegionsUpgradedForYoWindow_2_7", true);
		Options.getWrite().invalidate();
	}

	/**
	 * The version code recorded at an earlier start ("last_version_code"), -1 when none was.
	 */
	public static int getPreviousVersionCode() {
		// Reads SharedPreferences rather than the JSON tree.
		return getIntPref("last_version_code", -1);
	}

	public static boolean isDigestsDiscarded() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "wereDigestsDiscarded", false);
	}

	public static void setDigestsDiscarded() {
		JsonUtil.putBoolean(getOptionsJson(true), "wereDigestsDiscarded", true);
		Options.getWrite().invalidate();
	}

	public static void markLandscapeButtonTapped() {
		// landscapeButtonTapped only ever goes from false to true, while the tap timestamp below
		// is overwritten on every call; a single invalidate covers both writes.
		if(!isLandscapeButtonTapped()) {
			JsonUtil.putBoolean(getOptionsJson(true), "landscapeButtonTapped", true);
		}
		
		String timestamp = Clock.formatGmt(Clock.now());
		JsonUtil.putString(getOptionsJson(true), "landscapeButtonTapTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	public static boolean isLandscapeButtonTapped() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeButtonTapped", false);
	}

	public static long getLandscapeButtonTapTime() {
		// Uses getString rather than getStringOr for the tap timestamp.
		String s = JsonUtil.getString(getOptionsJson(false), "landscapeButtonTapTimestamp");
		return Clock.parseTime(s);
	}
	
	public static boolean isImmersiveMode() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "immersiveMode", false);
	}
	
	public static void setImmersiveMode(boolean value) {
		JsonUtil.putBoolean(getOptionsJson(true), "immersiveMode", value);
		Options.getWrite().invalidate();
	}
	
	
	public static boolean isParallaxEnabled() {
		// Verbose debug logging forces parallax off whatever value is stored.
		if(DebugLog.verbose) return false;
		// Reads "enabled" inside the "parallax" sub-object, defaulting to true.
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getOptionsJson(false), "parallax"), "enabled", true);
	}

	public static void setParallaxEnabled(boolean value) {
		// Creates the "parallax" sub-object if it is missing before writing into it.
		JsonUtil.putBoolean(JsonUtil.getObjectOrCreate(getOptionsJson(true), "parallax", true), "enabled", value);
		Options.getWrite().invalidate();
	}

	public static long getRadarLastUseTime() {
		String s = JsonUtil.getStringOr(getOptionsJson(false), "radarLastUseTimestamp", null);
		return Clock.parseTime(s);
	}

	public static void setRadarLastUseTime(long timeMs) {
		String timestamp = Clock.formatGmt(timeMs);
		JsonUtil.putString(getOptionsJson(true), "radarLastUseTimestamp", timestamp);
		Options.getWrite().invalidate();
	}

	public static int getRadarTrialDaysLeft() {
		// Gives 5 when no value has been stored.
		return JsonUtil.getIntOr(getOptionsJson(false), "radarTrialDaysLeft", 5);
	}

	public static void setRadarTrialDaysLeft(int value) {
		JsonUtil.putInt(getOptionsJson(true), "radarTrialDaysLeft", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Whether the time, location, weather, landscape and settings tutorials were seen; the app
	 * loads the tutorial atlas while any of them is not.
	 */
	public static boolean isTimeTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "timeTutorialSeen", false);
	}

	public static boolean isLocationTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "locationTutorialSeen", false);
	}

	public static boolean isWeatherTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "weatherTutorialSeen", false);
	}

	public static boolean isLandscapeTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "landscapeTutorialSeen", false);
	}

	public static boolean isSettingsTutorialSeen() {
		return JsonUtil.getBooleanOr(getOptionsJson(false), "settingsTutorialSeen", false);
	}

	public static boolean isTutorialAllComplete() {
		// True only when four flags are set: the tutorial, the inspector tutorial and both HUD
		// swipes; the swipe-down tutorial, its cancelled flag and the *TutorialSeen flags do not
		// count toward it.
		return isTutorialComplete() && isTutorialInspectorComplete() && isHudSwipedDown() && isHudSwipedUp();
	}

	public static int getGmtCorrectionMinutes() {
			// 0 when no correction has been stored.
			return JsonUtil.getIntOr(getOptionsJson(false), "gmtCorrectionMinutes", 0);
	}

	public static void setGmtCorrectionMinutes(int gmtCorrectionMinutes) {
		JsonUtil.putInt(getOptionsJson(true), "gmtCorrectionMinutes", gmtCorrectionMinutes);
		Options.getWrite().invalidate();
	}

	/**
	 * Each GuideOption owns one sub-object named by key in the options root, holding a "show" flag
	 * and a "timestamp" string.
	 */
	public static class GuideOption {
		protected final String key;

		public GuideOption(String key) {
			this.key = key;
		}

		public boolean isShow() {
			// A guide counts as shown until setShow(false) is stored.
			return JsonUtil.getBooleanOr(getGuideJson(false), "show", true);
		}

		public void setShow(boolean value) {
			JsonUtil.putBoolean(getGuideJson(true), "show",  value);
			Options.getWrite().invalidate();
		}

		public long getTimestamp() {
			return Clock.parseTime(JsonUtil.getStringOr(getGuideJson(false), "timestamp", null));
		}

		public void setTimestamp(long timestamp) {
			// Skips the write and the invalidate when the parsed stored time already equals
			// timestamp.
			if(getTimestamp() == timestamp) return;
			JsonUtil.putString(getGuideJson(true), "timestamp", Clock.formatGmt(timestamp));
			Options.getWrite().invalidate();
		}

		public JSONObject getGuideJson(boolean write) {
			// Calls Options.geti directly rather than the outer getOptionsJson; with write true
			// the sub-object is created if missing.
			return JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), key, write);
		}
	};

	/**
	 * Shared instances, each bound to its own key; two GuideOption objects built with the same key
	 * would read and write the same sub-object.
	 */
	public static GuideOption backgroundLocationGuide = new GuideOption("backgroundLocationDisabledGuide");
	public static GuideOption alarmNotificationGuide = new GuideOption("alarmNotificationDisabledGuide");
	public static GuideOption authoredLandscapesMigrationGuide = new GuideOption("authoredLandscapesAndroidQMigrationGuide");
	public static GuideOption alarmClockTip = new GuideOption("alarmClockTip");
	public static GuideOption storageMigrationTip = new GuideOption("storageMigrationTip");

	/**
	 * Keeps app-update data in an "appUpdate" sub-object of the options root.
	 */
	public static class AppUpdateOptions {
		private static JSONObject getAppUpdateJson(boolean write) {
			return JsonUtil.getObjectOrCreate(Options.geti(write).getJson(), "appUpdate", write);
		}

		/**
		 * Returns app version code of the version that was offered as update
		 * @return
		 */
		public static long getLastOfferVersionCode() {
			// 0 when no offered version has been recorded.
			return JsonUtil.getLongOr(getAppUpdateJson(false), "lastOfferVersionCode", 0);
		}

		public static void setLastOfferVersionCode(long value) {
			JsonUtil.putLong(getAppUpdateJson(true), "lastOfferVersionCode", value);
			Options.getWrite().invalidate();
		}
	}
}
