package app.radar.map.range;

import java.util.ArrayList;

/**
 * Adjacent time ranges; maps a position on the time line to a time.
 */
public final class TimeRangeList extends ArrayList<TimeRange> {
    /** The time at the position, or -1 when no range holds it. */
    public long timeAt(float position) {
        for (TimeRange range : this) {
            if (range.contains(position)) {
                return range.timeAt(position);
            }
        }
        return -1;
    }
}
