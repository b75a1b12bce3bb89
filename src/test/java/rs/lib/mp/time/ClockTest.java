/*
 * Tests Clock's parsing, formatting and calendar fields on millisecond times, together with
 * TimeZoneUtil's offset text and TimeFormat's 12 and 24 hour output. Plain JUnit.
 */
package rs.lib.mp.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
    private static final long MAY_11_2015_1854 = 1431370440000L;

    @Test
    public void parsesTheServerTimeForms() {
        // The forms accepted are ISO with Z, date and minutes with a space, a zone offset (21:54
        // at +03:00 is 18:54 UTC) and fractional seconds (.25 adds 250 ms).
        assertEquals(MAY_11_2015_1854, Clock.parseTime("2015-05-11T18:54:00Z"));
        assertEquals(MAY_11_2015_1854, Clock.parseTime("2015-05-11 18:54"));
        assertEquals(MAY_11_2015_1854, Clock.parseTime("2015-05-11T21:54:00+03:00"));
        assertEquals(MAY_11_2015_1854 + 250, Clock.parseTime("2015-05-11T18:54:00.25Z"));
        assertEquals(Clock.timeOf(2015, 5, 11, 0, 0, 0), Clock.parseTime("2015-05-11"));
        // Both null and unreadable text give 0 rather than throwing.
        assertEquals(0L, Clock.parseTime(null));
        assertEquals(0L, Clock.parseTime("yesterday"));
    }

    @Test
    public void formattedGmtTimeReadsBack() {
        long t = MAY_11_2015_1854 + 7000;
        assertEquals("2015-05-11T18:54:07Z", Clock.formatGmt(t));
        assertEquals(t, Clock.parseTime(Clock.formatGmt(t)));
        // formatTime gives only hours, minutes and seconds.
        assertEquals("18:54:07", Clock.formatTime(t));
    }

    @Test
    public void fieldsAndDaysOfLocalTimes() {
        // Adding 5.5 hours to 18:54 gives 00:24 on the next day, so the hour is 0 and the minutes
        // are 24.
        long local = Clock.applyTimeZone(MAY_11_2015_1854, 5.5f);
        assertEquals(0, Clock.getHour(local));
        assertEquals(24, Clock.getMinutes(local));
        // getMonth counts from zero, so the fifth month reads as 4, and the day of month has moved
        // on to 12.
        assertEquals(4, Clock.getMonth(local));
        assertEquals(12, Clock.getDayOfMonth(local));
        assertEquals(3, Clock.getDayOfWeek(local));
        assertEquals(MAY_11_2015_1854, Clock.localToGmt(local, 5.5f));
        // The local time falls one calendar day after the UTC time.
        assertEquals(1, Clock.getDayDelta(local, MAY_11_2015_1854));
        assertEquals(Clock.timeOf(2015, 5, 12, 0, 0, 0), Clock.getDayStart(local));
        // before 1970 the day still starts at midnight
        assertEquals(Clock.timeOf(1969, 12, 31, 0, 0, 0), Clock.getDayStart(Clock.timeOf(1969, 12, 31, 23, 0, 0)));
    }

    @Test
    public void comparesDaysWithAndWithoutYear() {
        long christmas2009 = Clock.toMillis(2009, 12, 26);
        long march2015 = Clock.toMillis(2015, 3, 1);
        assertTrue(Clock.compareDays(christmas2009, march2015) < 0);
        // Passing false compares without the year, so the December day comes after the March one.
        assertTrue(Clock.compareDays(christmas2009, march2015, false) > 0);
        // Two times on the same day compare equal whatever the hour.
        assertEquals(0, Clock.compareDays(Clock.timeOf(2015, 3, 1, 23, 0, 0), march2015));
    }

    @Test
    public void timeZoneOffsetText() {
        assertEquals("01:00", TimeZoneUtil.formatOffset(1f));
        // Negative offsets get a minus sign, and half an hour shows as 30 minutes.
        assertEquals("-05:30", TimeZoneUtil.formatOffset(-5.5f));
        assertEquals(-5.5f, TimeZoneUtil.parseOffset("-05:30"), 0f);
        // An unreadable offset gives NaN, not 0.
        assertTrue(Float.isNaN(TimeZoneUtil.parseOffset("x")));
        assertEquals("GMT+03:30", TimeZoneUtil.toTimeZoneId(3.5f));
    }

    @Test
    public void clockFormatsTwelveAndTwentyFourHours() {
        long t = Clock.timeOf(2015, 5, 11, 18, 5, 9);
        // The one-argument format gives 18:05 without seconds, while the call with both flags true
        // gives 6:05:09 PM.
        assertEquals("18:05", TimeFormat.create("H:mm:ss").format(t));
        assertEquals("6:05:09 PM", TimeFormat.create("h:mm:ss").format(t, true, true));
        assertTrue(Clock.isAmPmFormat(TimeFormat.create("h:mm:ss"), t));
    }
}
