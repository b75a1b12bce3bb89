package rs.lib.util;

public final class Utils {
    private Utils() {
    }

    /**
     * e.g. {"a", "b"} as "[a, b]".
     */
    public static String listToString(Object[] items) {
        return java.util.Arrays.toString(items);
    }
}
