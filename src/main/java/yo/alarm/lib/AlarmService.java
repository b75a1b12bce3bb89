package yo.alarm.lib;

/**
 * The alarm service's settings, given by the host at its start.
 */
public class AlarmService {
    public static boolean debug;
    public static HostLoader hostLoader;
}
