package rs.lib.util;

/**
 * Lookups in arrays.
 */
public final class ArrayUtil {
    public static final ArrayUtil instance = new ArrayUtil();

    private ArrayUtil() {
    }

    /**
     * True when an element of the array equals the value (null matches null).
     */
    public boolean contains(Object[] array, Object value) {
        for (Object item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
