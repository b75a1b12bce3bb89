package rs.lib.util;

public final class BooleanUtil {
    private BooleanUtil() {
    }

    /**
     * "true" or "false", for logs.
     */
    public static String toText(boolean value) {
        return value ? "true" : "false";
    }
}
