package app.radar.map.range;

import app.radar.tile.TimeMoment;

/**
 * The stretch [start, end] of the time line (fractions of its length) that runs from one moment to
 * the next.
 */
public final class TimeRange {
    /** Tolerance for float rounding at the ends of a range. */
    static final float EPSILON = 1e-5f;

    public TimeMoment from;
    public TimeMoment to;
    public float start;
    public float end;

    public boolean overlaps(float start, float end) {
        return start < this.end && end > this.start;
    }

    public boolean contains(float position) {
        return position >= start - EPSILON && position <= end + EPSILON;
    }

    /** Time at the position, interpolated linearly between the two moments. */
    public long timeAt(float position) {
        float fraction = Math.max(0f, Math.min(1f, (position - start) / (end - start)));
        long fromTime = from.getTimeMillis();
        return fromTime + Math.round((to.getTimeMillis() - fromTime) * (double) fraction);
    }
}
