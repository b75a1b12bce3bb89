/*
 * Routes analytics calls to one process-wide AnalyticsService held in a static field, so the
 * service set most recently receives every event and user property. The top-level static methods
 * forward to the Companion. The Companion reads the field through Analytics2 and silently drops
 * each call while no service is set, so calls made before setService are lost.
 */
package rs.lib.mp;

import java.util.Map;

/**
 * Facade to access to platform specifics Analytics implementations
 */
public final class Analytics2 {
    /**
     * Null until setService runs, and shared by every caller in the process.
     */
    private static AnalyticsService service;
    public static final Companion Companion = new Companion();

    public static final AnalyticsService getService() {
        return service;
    }

    public static final void storeService(AnalyticsService analyticsService) {
        service = analyticsService;
    }

    public static final void setService(AnalyticsService analyticsService) {
        Companion.setService(analyticsService);
    }

    public static final void logEvent(String name, Map<String, String> map) {
        Companion.logEvent(name, map);
    }

    public static final void setUserProperty(String key, String value) {
        Companion.setUserProperty(key, value);
    }

    public static final class Companion {
        private Companion() {
        }

        public static final AnalyticsService serviceOf(Companion companion) {
            return Analytics2.getService();
        }

        public final void setService(AnalyticsService analyticsService) {
            Analytics2.storeService(analyticsService);
        }

        public final void logEvent(String name, Map<String, String> map) {
            if (serviceOf(this) == null) {
                return;
            }
            Analytics2.getService().logEvent2(name, map);
        }

        public final void setUserProperty(String key, String value) {
            if (serviceOf(this) == null) {
                return;
            }
            Analytics2.getService().setUserProperty2(key, value);
        }

        /**
         * Bit 2 of mask means the map argument was omitted, so the event is sent with a null map;
         * other bits and the last argument are ignored.
         */
        public static void logEventDefault(Companion companion, String name, Map map, int mask, Object unused) {
            if ((mask & 2) != 0) {
                map = null;
            }
            companion.logEvent(name, map);
        }
    }
}
