/*
 * Returns text shorter than ten characters unchanged; otherwise returns its first ten characters
 * plus " ...", so a string of exactly ten characters also gains the suffix.
 */
package rs.lib.util;

public final class StringTruncateKt {
    public static final String truncateToTen(String text) {
        if (text.length() < 10) {
            return text;
        } else {
            String prefix = text.substring(0, 10);
            return prefix + " ...";
        }
    }
}
