package app.radar.log;

import android.util.Log;

/**
 * Log of the radar screen. Messages are formatted with String.format when arguments are given;
 * debug, trace and log lines are written only while enabled, trace lines only when also verbose.
 */
public final class RadarLog {
    public static final RadarLog instance = new RadarLog();

    public static boolean enabled;
    public static boolean verbose;

    private RadarLog() {
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        if (enabled) Log.d(tag, format(message, args));
    }

    public static void trace(String tag, String message, Object... args) {
        if (enabled && verbose) Log.v(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }
}
