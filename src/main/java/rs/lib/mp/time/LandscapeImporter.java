package rs.lib.mp.time;

import java.util.Locale;

/**
 * Calendar arithmetic and hour texts of the season map and the day-length line.
 */
public final class LandscapeImporter {
    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private LandscapeImporter() {
    }

    /**
     * Days of the year before the first day of the month (1 for January).
     */
    public static int daysBeforeMonth(int month, int year) {
        int days = 0;
        for (int i = 0; i < month - 1; i++) {
            days += DAYS_IN_MONTH[i];
        }
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        if (leap && month > 2) {
            days++;
        }
        return days;
    }

    /**
     * A span of hours as hours and minutes, 18.5 giving "18:30".
     */
    public static String formatHours(float hours) {
        int minutes = Math.round(hours * 60f);
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
