package rs.lib.mp.time;

import java.util.Locale;

/**
 * Time zone offsets in hours and their text, e.g. 1.0 as "01:00" and -5.5 as "-05:30".
 */
public final class TimeZoneUtil {
    private TimeZoneUtil() {
    }

    public static String formatOffset(float hours) {
        int minutes = Math.round(Math.abs(hours) * 60);
        return String.format(Locale.US, "%s%02d:%02d", hours < 0 ? "-" : "", minutes / 60, minutes % 60);
    }

    /**
     * Reads "[+|-]hh:mm" or "[+|-]hh"; null or other text gives NaN.
     */
    public static float parseOffset(String text) {
        if (text == null) return Float.NaN;
        String s = text.trim();
        float sign = 1;
        if (s.startsWith("-") || s.startsWith("+")) {
            if (s.startsWith("-")) sign = -1;
            s = s.substring(1);
        }
        try {
            String[] parts = s.split(":");
            float hours = Integer.parseInt(parts[0]);
            if (parts.length > 1) hours += Integer.parseInt(parts[1]) / 60f;
            return sign * hours;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * A Java time zone id for the offset, e.g. "GMT+03:30".
     */
    public static String toTimeZoneId(float hours) {
        String offset = formatOffset(hours);
        return "GMT" + (offset.startsWith("-") ? offset : "+" + offset);
    }
}
