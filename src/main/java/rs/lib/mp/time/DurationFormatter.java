package rs.lib.mp.time;

/**
 * A duration in seconds as text, e.g. 5400 as "1h 30m", 300 as "5m", 40 as "40s".
 */
public final class DurationFormatter {
    private DurationFormatter() {
    }

    public static String format(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m";
        return seconds + "s";
    }
}
