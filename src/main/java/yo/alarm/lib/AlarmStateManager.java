package yo.alarm.lib;

/**
 * The alarm state manager's settings, given by the host at its start: how it starts the host's
 * load, and where it logs the alarm events.
 */
public class AlarmStateManager {
    public interface EventLogger {
        void logEvent(String event, String actionName, String labelName);
    }

    public static boolean debug;
    public static HostLoader hostLoader;
    public static EventLogger eventLogger;
}
