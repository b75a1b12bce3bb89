package yo.alarm.lib;

/**
 * Whether the alarm components log.
 */
public class AlarmLog {
    public static boolean enabled;
}
