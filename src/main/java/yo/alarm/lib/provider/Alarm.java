package yo.alarm.lib.provider;

import android.content.ContentResolver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import yo.host.options.AlarmStore;

/**
 * An alarm of the alarm clock, as the app's alarm store keeps it.
 */
public final class Alarm {
    public final JSONObject json;

    private Alarm(JSONObject json) {
        this.json = json;
    }

    /**
     * All the alarms kept; the store has no query language, so a selection is not supported.
     */
    public static List<Alarm> getAlarms(ContentResolver resolver, String selection, String... selectionArgs) {
        if (selection != null) {
            throw new IllegalArgumentException("selection is not supported: " + selection);
        }
        List<Alarm> result = new ArrayList<>();
        JSONArray alarms = AlarmStore.getAlarms(false);
        if (alarms == null) {
            return result;
        }
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            if (alarm != null) {
                result.add(new Alarm(alarm));
            }
        }
        return result;
    }
}
