package rs.lib.mp.time;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A clock format built from a time pattern such as "H:mm:ss" (24-hour) or "h:mm:ss" (12-hour).
 * Times given to it are local times (see Clock), so they are formatted as GMT fields.
 */
public final class TimeFormat {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private final String pattern;

    private TimeFormat(String pattern) {
        this.pattern = pattern;
    }

    public static TimeFormat create(String pattern) {
        return new TimeFormat(pattern);
    }

    public static String format(TimeFormat format, long time, boolean seconds, boolean amPm, boolean unused) {
        return format.format(time, seconds, amPm);
    }

    public String getPattern() {
        return this.pattern;
    }

    public boolean is24Hour() {
        return this.pattern.indexOf('H') >= 0 || this.pattern.indexOf('k') >= 0;
    }

    private static String text(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(GMT);
        return f.format(time);
    }

    /**
     * The time with or without seconds; a 12-hour format adds " AM"/" PM" when amPm is set.
     */
    public String format(long time, boolean seconds, boolean amPm) {
        String p = seconds ? this.pattern : this.pattern.replace(":ss", "");
        String s = text(p, time);
        return !is24Hour() && amPm ? s + " " + formatAmPm(time) : s;
    }

    public String format(long time) {
        return format(time, false, true);
    }

    public String formatHour(long time) {
        return text(is24Hour() ? "H" : "h", time);
    }

    /** "AM"/"PM"; empty in 24-hour time, which has no such field. */
    public String formatAmPm(long time) {
        return is24Hour() ? "" : text("a", time);
    }
}
