package app.core.format;

/**
 * Joins a day name, a month name and a day of the month into one date line in the order the
 * language writes it: "Mo, Dec 14" where the month comes first, "Mo, 14 Dec" elsewhere, and
 * "Dec 14 Mo" for Chinese, Japanese and Korean.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(String day, String month, String dayOfMonth, String languageCode) {
        if ("zh".equals(languageCode) || "ja".equals(languageCode) || "ko".equals(languageCode)) {
            return month + " " + dayOfMonth + " " + day;
        }
        if ("en".equals(languageCode) || "hu".equals(languageCode)) {
            return day + ", " + month + " " + dayOfMonth;
        }
        return day + ", " + dayOfMonth + " " + month;
    }
}
