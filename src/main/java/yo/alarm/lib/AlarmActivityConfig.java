package yo.alarm.lib;

import android.app.Activity;

/**
 * The activity that the alarm components open, given by the host at its start.
 */
public class AlarmActivityConfig {
    private static Class<? extends Activity> activityClass;

    public static void setActivityClass(Class<? extends Activity> value) {
        activityClass = value;
    }
}
