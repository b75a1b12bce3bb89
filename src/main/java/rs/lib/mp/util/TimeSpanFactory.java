package rs.lib.mp.util;

import rs.lib.mp.time.Clock;

/**
 * Makes time spans from milliseconds.
 */
public final class TimeSpanFactory {
    private TimeSpanFactory() {
    }

    public static TimeSpan of(long ms) {
        return new TimeSpan(ms);
    }

    /**
     * A span of time; whole units are truncated toward zero.
     */
    public static final class TimeSpan {
        private final long ms;

        TimeSpan(long ms) {
            this.ms = ms;
        }

        public long inMinutes() {
            return this.ms / 60000L;
        }

        public long inHours() {
            return this.ms / Clock.HOUR_MS;
        }
    }
}
