/*
 * Singleton holding user weather report preferences in the Options JSON under "userWeather": how
 * long a user weather entry is kept, how many reports were sent, and whether the report button
 * shows. Reads pass doEdit false; writes fetch the object with doEdit true and then invalidate
 * Options.getWrite().
 */
package yo.host.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.startup.LicenseInfo;
import yo.lib.model.repository.Options;

public final class UserWeatherPrefs {

    public static final UserWeatherPrefs INSTANCE = new UserWeatherPrefs();

    private final JSONObject getUserWeatherJson(boolean doEdit) {
        Options i = Options.geti(doEdit);
        JSONObject userWeatherJson = JsonUtil.getObjectOrCreate(i.getJson(), "userWeather", doEdit);
        if (doEdit) Options.getWrite().invalidate();
        return userWeatherJson;
    }

    public final long getKeepWeatherMs() {
        // The default 15 * 60000 ms is 900000 ms, which is 15 minutes.
        return JsonUtil.getLongOr(getUserWeatherJson(false), "keepWeatherMs", 15 * 60000);
    }

    public final long getReportCount() {
        return JsonUtil.getLongOr(getUserWeatherJson(false), "reportCount", 0L);
    }

    public final boolean isReportButtonVisible(boolean initial) {
        return JsonUtil.getBooleanOr(getUserWeatherJson(false), "showReportButton", initial);
    }

    public final void setKeepWeatherMs(long value) {
        if (getKeepWeatherMs() == (float)value) return;
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putLong(json, "keepWeatherMs", value);
        Options.getWrite().invalidate();
    }

    public final void setReportButtonVisible(boolean visible) {
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putBoolean(json, "showReportButton", visible);
        Options.getWrite().invalidate();
    }

    public final void setReportCount(long value) {
        // An unchanged count returns early, so neither a write nor an invalidate happens.
        if (getReportCount() == value) return;
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putLong(json, "reportCount", value);
        Options.getWrite().invalidate();
    }

    private UserWeatherPrefs() {
    }

    public final boolean shouldShowReportButton() {
        HostModel hostModel = HostManager.getInstance().getModel();
        LicenseInfo infoRegistry = hostModel.getInfoRegistry();
        // The computed flag is only the default. With 25 sessions and an unlocked license it is
        // true, and with 19 sessions it is false; a stored "showReportButton" value overrides
        // either case.
        return isReportButtonVisible((GeneralOptions.getActivitySessionCount() >= 20) && infoRegistry.isUnlocked());
    }
}
