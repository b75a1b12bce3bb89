/*
 * Singleton that forwards tagged messages to DebugLog.logTagged; the static i method does the same
 * through the shared instance.
 */
package app.log;

import app.core.DebugLog;

/**
 * Simple logger.
 */
public final class Logger {
    public static final Logger instance = new Logger();
    private static boolean enabled = true;

    private Logger() {
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final void log(String tag, String message) {
        DebugLog.logTagged(tag, message);
    }

    /** The same as log, through the class. */
    public static void i(String tag, String message) {
        instance.log(tag, message);
    }
}
