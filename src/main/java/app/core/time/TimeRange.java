package app.core.time;

/**
 * A span of time between two moments (from, to) placed at [start, end] on a 0..1 scale; and the
 * check whether a time of day lies in a range that may wrap over midnight.
 */
public class TimeRange {
    public Object from;
    public Object to;
    public float start;
    public float end;

    /**
     * Whether [start, end] shares more than a point with [a, b].
     */
    public boolean overlaps(float a, float b) {
        return start < b && a < end;
    }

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
