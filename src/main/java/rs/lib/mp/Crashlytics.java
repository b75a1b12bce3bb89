/*
 * Forwards crash-report log lines, exception reports and custom keys to one static
 * CrashlyticsService. Every key is also mirrored as a string in a static HashMap, which is filled
 * even when no service is installed. The outer static methods, several of them alias names, all
 * delegate to the Companion, which skips the service call while the service is null. On each
 * recorded exception the stored keys are written to the severe log, and because logSevere also
 * calls log they reach the service's log too. Keys set before install stay in the map, but install
 * does not replay them to the service.
 */
package rs.lib.mp;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade to the platform crashlytics service.
 * Keeps a copy of the custom keys, which is logged with every recorded exception.
 */
public final class Crashlytics {
    private static CrashlyticsService crashlyticsService;
    public static final Companion Companion = new Companion();
    /**
     * Both are aliases of the same Companion object, so all three names share one state.
     */
    public static final Companion instance = Companion;
    public static final Companion companion = Companion;
    /**
     * The last value per key wins, stored in String.valueOf form, so true becomes "true" and 1.5f
     * becomes "1.5"; no code here ever clears it.
     */
    private static final HashMap<String, String> data = new HashMap<>();

    public static final HashMap<String, String> getData() {
        return data;
    }

    public static final CrashlyticsService getCrashlyticsService() {
        return crashlyticsService;
    }

    public static final void setCrashlyticsService(CrashlyticsService service) {
        crashlyticsService = service;
    }

    public static final void install(CrashlyticsService service) {
        Companion.install(service);
    }

    public static final void log(String s) {
        Companion.log(s);
    }

    public static final void recordException(Throwable e) {
        Companion.recordException(e);
    }

    // The same reports under the names their callers use.
    public static final void logException(Throwable e) {
        Companion.recordException(e);
    }

    public static final void report(Throwable e) {
        Companion.recordException(e);
    }

    public static final void reportException(Throwable e) {
        Companion.recordException(e);
    }

    public static final void setKey(String key, String value) {
        Companion.setString(key, value);
    }

    public static final void setCustomKey(String key, String value) {
        Companion.setString(key, value);
    }

    public static final void setCustomKey(String key, int value) {
        Companion.setInt(key, value);
    }

    public static final void setCustomKey(String key, long value) {
        Companion.setLong(key, value);
    }

    public static final void setCustomKey(String key, boolean value) {
        Companion.setBool(key, value);
    }

    public static final void setCustomKey(String key, float value) {
        Companion.setFloat(key, value);
    }

    public static final void setBool(String key, boolean value) {
        Companion.setBool(key, value);
    }

    public static final void setFloat(String key, float value) {
        Companion.setFloat(key, value);
    }

    public static final void setInt(String key, int value) {
        Companion.setInt(key, value);
    }

    public static final void setLong(String key, long value) {
        Companion.setLong(key, value);
    }

    public static final void setString(String key, String value) {
        Companion.setString(key, value);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void install(CrashlyticsService crashlytics) {
            Crashlytics.setCrashlyticsService(crashlytics);
        }

        public final void log(String s) {
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().log2(s);
            }
        }

        /**
         * The service gets the exception first; then each key is logged as key=value in the
         * HashMap's iteration order, which need not match the order the keys were set.
         */
        public final void recordException(Throwable e) {
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().recordException2(e);
            }
            for (Map.Entry<String, String> next : Crashlytics.getData().entrySet()) {
                Log2.logSevere(next.getKey() + "=" + next.getValue());
            }
        }

        public final void logException(Throwable e) {
            recordException(e);
        }

        public final void report(Throwable e) {
            recordException(e);
        }

        public final void exception(Throwable e) {
            recordException(e);
        }

        public final void setKey(String key, String value) {
            setString(key, value);
        }

        public final void setCustomKey(String key, String value) {
            setString(key, value);
        }

        public final void setBool(String key, boolean value) {
            // The string copy is stored before the service check, so the key still appears in
            // later exception dumps when no service is installed.
            Crashlytics.getData().put(key, String.valueOf(value));
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().setBool(key, value);
            }
        }

        public final void setFloat(String key, float value) {
            Crashlytics.getData().put(key, String.valueOf(value));
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().setFloat(key, value);
            }
        }

        public final void setInt(String key, int value) {
            Crashlytics.getData().put(key, String.valueOf(value));
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().setInt(key, value);
            }
        }

        public final void setLong(String key, long value) {
            Crashlytics.getData().put(key, String.valueOf(value));
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().setLong(key, value);
            }
        }

        public final void setString(String key, String value) {
            Crashlytics.getData().put(key, value);
            if (Crashlytics.getCrashlyticsService() != null) {
                Crashlytics.getCrashlyticsService().setString(key, value);
            }
        }
    }
}
