package rs.lib.mp.time;

/**
 * A span of GMT times, start and end in milliseconds.
 */
public final class DateRange {
    public long start;
    public long end;

    public DateRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Start inclusive, end exclusive.
     */
    public boolean contains(long time) {
        return time >= this.start && time < this.end;
    }

    @Override
    public String toString() {
        return Clock.formatGmt(this.start) + " - " + Clock.formatGmt(this.end);
    }
}
