package rs.lib.mp.util;

/**
 * A span of time given in milliseconds, read in whole units; parts of a unit are dropped, so 119
 * minutes are 1 hour.
 */
public final class TimeSpanFactory {
    private final long millis;

    private TimeSpanFactory(long millis) {
        this.millis = millis;
    }

    public static TimeSpanFactory of(long millis) {
        return new TimeSpanFactory(millis);
    }

    public long inMinutes() {
        return millis / 60_000L;
    }

    public long inHours() {
        return millis / 3_600_000L;
    }
}
