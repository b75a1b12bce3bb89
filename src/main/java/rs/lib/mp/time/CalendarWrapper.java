package rs.lib.mp.time;

import java.util.Calendar;

/**
 * A java.util.Calendar behind the names its callers use.
 */
public final class CalendarWrapper {
    private final Calendar calendar;

    public CalendarWrapper(Calendar calendar) {
        this.calendar = calendar;
    }

    public int get(int field) {
        return this.calendar.get(field);
    }

    public void set(int field, int value) {
        this.calendar.set(field, value);
    }

    public long getTimeInMillis() {
        return this.calendar.getTimeInMillis();
    }

    public void setTime(long time) {
        this.calendar.setTimeInMillis(time);
    }

    /**
     * Back to 1970-01-01 00:00 of the calendar's zone.
     */
    public void clear() {
        this.calendar.clear();
    }
}
