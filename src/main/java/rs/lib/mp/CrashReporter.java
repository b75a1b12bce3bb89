package rs.lib.mp;

/**
 * The crash reports' facade under the name most of the app's files use: keys and exceptions go to
 * Crashlytics, which passes them to the installed platform service and logs the keys.
 */
public final class CrashReporter {
    public static final Crashlytics.Companion Companion = Crashlytics.Companion;
    public static final Crashlytics.Companion instance = Crashlytics.Companion;

    private CrashReporter() {
    }

    public static void recordException(Throwable e) {
        Crashlytics.recordException(e);
    }

    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void setInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public static void setLong(String key, long value) {
        Crashlytics.setLong(key, value);
    }
}
