/*
 * Lists the alarm store's alarms as rows of plain text, one per stored id, with no handler for
 * taps.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.host.BaseActivity;

import rs.lib.mp.locale.LocaleStrings;

import yo.host.HostManager;
import yo.host.options.AlarmStore;

/**
 * The alarm clock's alarms, as the alarm store holds them.
 */
public class AlarmListActivity extends BaseActivity {

    public AlarmListActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Alarm Clock"));
        List<String> rows = new ArrayList<>();
        JSONArray ids = AlarmStore.getAlarms(false);
        // A null array from the store gives an empty list rather than an error.
        int count = ids == null ? 0 : ids.length();
        for (int i = 0; i < count; i++) {
            // Each row is the translated word followed by the id, so ids "3" and "7" give "Alarm
            // 3" and "Alarm 7" in English.
            rows.add(LocaleStrings.translate("Alarm") + " " + ids.optString(i));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
