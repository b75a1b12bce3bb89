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

    @Override
    public String toString() {
        return Clock.formatGmt(this.start) + " - " + Clock.formatGmt(this.end);
    }
}
