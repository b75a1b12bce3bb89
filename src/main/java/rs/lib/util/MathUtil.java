package rs.lib.util;

import java.util.Locale;

public final class MathUtil {
    private static final float EPSILON = 1e-5f;

    private MathUtil() {
    }

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Maps value from the range [a1, a2] to [b1, b2] linearly; values outside give values outside.
     */
    public static float map(float value, float a1, float a2, float b1, float b2) {
        return b1 + (value - a1) * (b2 - b1) / (a2 - a1);
    }

    /**
     * As map, with the result kept within [b1, b2].
     */
    public static float mapRange(float value, float a1, float a2, float b1, float b2) {
        float v = map(value, a1, a2, b1, b2);
        return Math.max(Math.min(b1, b2), Math.min(Math.max(b1, b2), v));
    }

    /**
     * e.g. formatFloat(0.12345f, 3) = "0.123", with a dot whatever the locale.
     */
    public static String formatFloat(float value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
