/*
 * Holds one process-wide ThreadLocal of CalendarWrapper, so each thread reads only the calendar it
 * set itself; the value starts empty on every thread.
 */
package app.radar.request;

import rs.lib.mp.time.CalendarWrapper;

/**
 * Thread-local holder for a [CalendarWrapper].
 */
public final class TimeContext {
    public static final TimeContext instance = new TimeContext();
    private static final ThreadLocal<CalendarWrapper> timeHolder = new ThreadLocal<>();

    private TimeContext() {
    }

    public final ThreadLocal<CalendarWrapper> getTimeHolder() {
        return timeHolder;
    }
}
