package rs.lib.mp.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.event.Signal;
import rs.lib.mp.x.Event;

/**
 * Time of the app, in milliseconds. The GMT clock is the device clock plus a correction against the
 * weather server, or a debug time. A "local" time is the GMT time shifted by a time zone offset in
 * hours, so its calendar fields read as GMT fields. 0 stands for no time.
 */
public final class Clock {
    public static final long HOUR_MS = 3600000L;
    public static final long DAY_MS = 24 * HOUR_MS;
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Dispatched when the GMT correction or the debug time changes.
     */
    public static final Signal<Event> onGmtChange = new Signal<>();

    private static int gmtCorrectionMinutes;
    private static long debugTime;
    private static long debugSetAt;

    private Clock() {
    }

    // ---- now

    public static long now() {
        long real = System.currentTimeMillis();
        if (debugTime != 0) return debugTime + (real - debugSetAt);
        return real + gmtCorrectionMinutes * 60000L;
    }

    public static boolean hasElapsed(long time) {
        return now() >= time;
    }

    /**
     * The local now of the device's own time zone.
     */
    public static long currentLocalTime() {
        long t = now();
        return t + TimeZone.getDefault().getOffset(t);
    }

    public static long localNow(float timeZone) { return now() + getOffset(timeZone); }
    public static long localNow(double timeZone) { return localNow((float) timeZone); }

    public static long localToday(float timeZone) { return getDayStart(localNow(timeZone)); }

    /**
     * Starts a debug clock at the given GMT time; it runs on from there. 0 returns to real time.
     */
    public static void setOffsetMillis(long time) {
        debugTime = time;
        debugSetAt = System.currentTimeMillis();
        onGmtChange.dispatch(new Event(Event.Companion.getChange()));
    }

    public static int getGmtCorrection() { return gmtCorrectionMinutes; }

    public static void setGmtCorrection(int minutes) {
        if (gmtCorrectionMinutes == minutes) return;
        gmtCorrectionMinutes = minutes;
        onGmtChange.dispatch(new Event(Event.Companion.getChange()));
    }

    // ---- time zones

    public static long getOffset(float timeZone) { return (long) (timeZone * HOUR_MS); }
    public static long addOffset(long time, long offsetMs) { return time + offsetMs; }

    public static long applyTimeZone(long gmt, float timeZone) { return gmt + getOffset(timeZone); }
    public static long applyTimeZone(long gmt, double timeZone) { return applyTimeZone(gmt, (float) timeZone); }

    public static long localToGmt(long local, float timeZone) { return local - getOffset(timeZone); }
    public static long localToGmt(long local, double timeZone) { return localToGmt(local, (float) timeZone); }

    // ---- fields, read as GMT fields of the given time

    private static GregorianCalendar calendar(long time) {
        GregorianCalendar c = new GregorianCalendar(GMT, Locale.US);
        c.setTimeInMillis(time);
        return c;
    }

    public static int year(long time) { return calendar(time).get(Calendar.YEAR); }

    /**
     * Zero-based, January is 0.
     */
    public static int getMonth(long time) { return calendar(time).get(Calendar.MONTH); }

    public static int getDayOfMonth(long time) { return calendar(time).get(Calendar.DAY_OF_MONTH); }

    /**
     * One-based, Sunday is 1.
     */
    public static int getDayOfWeek(long time) { return calendar(time).get(Calendar.DAY_OF_WEEK); }

    public static int dayOfYear(long time) { return calendar(time).get(Calendar.DAY_OF_YEAR); }

    public static int getHour(long time) { return (int) Math.floorMod(time, DAY_MS) / (int) HOUR_MS; }

    /**
     * Hours since the start of the day, with the fraction, e.g. 13.5 at 13:30.
     */
    public static float getHoursOfDay(long time) { return Math.floorMod(time, DAY_MS) / (float) HOUR_MS; }

    public static int getMinutes(long time) { return (int) (Math.floorMod(time, HOUR_MS) / 60000L); }
    public static int getSeconds(long time) { return (int) (Math.floorMod(time, 60000L) / 1000L); }

    public static int toHours(long time) { return (int) Math.floorDiv(time, HOUR_MS); }
    public static long toMinutes(long time) { return Math.floorDiv(time, 60000L); }

    /**
     * Days since 1970-01-01.
     */
    public static long dayNumber(long time) { return Math.floorDiv(time, DAY_MS); }

    public static boolean isLeapYear(long time) { return calendar(time).isLeapYear(year(time)); }

    // ---- days

    public static long getDayStart(long time) { return time - Math.floorMod(time, DAY_MS); }

    public static long atHour(long time, float hours) { return getDayStart(time) + (long) (hours * HOUR_MS); }

    public static long addHours(long time, float hours) { return time + (long) (hours * HOUR_MS); }

    /**
     * Whole days from the day of b to the day of a, e.g. 1 when a is tomorrow and b today; negative
     * when a is earlier.
     */
    public static long getDayDelta(long a, long b) { return dayNumber(a) - dayNumber(b); }
    public static long getDayDiff(long a, long b) { return getDayDelta(a, b); }

    /**
     * -1, 0 or 1 as the day of a is before, the same as or after the day of b; without withYear
     * only month and day are compared (the callers' reference dates of a fixed year).
     */
    public static int compareDays(long a, long b, boolean withYear) {
        if (withYear) return Long.compare(dayNumber(a), dayNumber(b));
        int ma = getMonth(a), mb = getMonth(b);
        if (ma != mb) return ma < mb ? -1 : 1;
        return Integer.compare(getDayOfMonth(a), getDayOfMonth(b));
    }

    public static int compareDays(long a, long b) { return compareDays(a, b, true); }

    // ---- building times, months one-based

    public static long timeOf(int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar c = calendar(0);
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    public static long toMillis(int year, int month, int day) { return timeOf(year, month, day, 0, 0, 0); }

    /**
     * Rounds to the nearest whole minute.
     */
    public static long roundTime(long time) { return Math.floorDiv(time + 30000L, 60000L) * 60000L; }

    // ---- no time

    public static boolean isUnset(long time) { return time == 0L; }

    // ---- text

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(GMT);
        return f.format(time);
    }

    /**
     * ISO 8601 in GMT, e.g. "2015-05-11T18:54:00Z"; parseTime reads it back.
     */
    public static String formatGmt(long time) { return format("yyyy-MM-dd'T'HH:mm:ss'Z'", time); }

    /**
     * As formatGmt without the zone letter.
     */
    public static String formatUtc(long time) { return format("yyyy-MM-dd'T'HH:mm:ss", time); }

    public static String formatTime(long time) { return format("HH:mm:ss", time); }
    public static String formatDateTime(long time) { return format("yyyy-MM-dd HH:mm:ss", time); }
    public static String formatDate(long time) { return format("yyyy-MM-dd", time); }

    /**
     * e.g. "1h 2m 3s"; a negative duration gets a leading "-".
     */
    public static String formatDuration(long ms) {
        String sign = ms < 0 ? "-" : "";
        long s = Math.abs(ms) / 1000;
        return sign + (s / 3600) + "h " + (s / 60 % 60) + "m " + (s % 60) + "s";
    }

    /**
     * True when the format shows 12-hour time (pattern letter h or K), so the day half is shown.
     */
    public static boolean isAmPmFormat(TimeFormat format, long time) {
        String pattern = format.getPattern();
        return pattern.indexOf('h') >= 0 || pattern.indexOf('K') >= 0;
    }

    /**
     * Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-ddTHH:mm:ss[.SSS]" with an optional "Z" or
     * "+hh:mm" zone; a time without a zone is GMT. Null, empty or unreadable text gives 0.
     */
    public static long parseTime(String text) {
        if (text == null) return 0L;
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) return 0L;
        GregorianCalendar c = calendar(0);
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long t = c.getTimeInMillis();
        if (m.group(7) != null) t += Long.parseLong((m.group(7) + "00").substring(0, 3));
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.replace(":", "");
            long offset = Integer.parseInt(digits.substring(1, 3)) * HOUR_MS + Integer.parseInt(digits.substring(3, 5)) * 60000L;
            t -= zone.charAt(0) == '-' ? -offset : offset;
        }
        return t;
    }

}
