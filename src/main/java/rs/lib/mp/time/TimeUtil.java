/*
 * Static GMT time helpers: a new US-locale GMT calendar and two-digit padding of numbers.
 */
package rs.lib.mp.time;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * A new GMT calendar.
     */
    public static CalendarWrapper createCalendar() {
        return new CalendarWrapper(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US));
    }

    public static String formatTwoDigits(int value) {
        // Only 0 to 9 are padded: 7 gives "07", while -3 stays "-3".
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }
}
