package app.core.time;

/**
 * The check whether a time of day lies in a range that may wrap over midnight.
 */
public class TimeRange {
    /**
     * Whether time lies between from and to, both in the same units (such as hours); when from is
     * after to the range wraps, e.g. 23 to 7 holds 2 but not 12.
     */
    public static boolean isBetween(float time, float from, float to) {
        if (from <= to) {
            return time >= from && time < to;
        }
        return time >= from || time < to;
    }
}
