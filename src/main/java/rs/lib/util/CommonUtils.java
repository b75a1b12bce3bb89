/*
 * Static helpers used across the app: checks that throw a RuntimeException only when a Flags
 * switch is on, null-tolerant equality and array lookup, map copying, stack-trace text,
 * power-of-two rounding, stream reading, and lenient number parsing that turns bad input into 0 or
 * NaN. The methods are independent, except that assertNull delegates to throwIfNotNull and
 * stackTraceToString goes through stackTraceToStringWithDefaults to stackTraceWithCause. When its
 * flag is off, a check returns normally whatever its input.
 */
package rs.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rs.lib.mp.Flags;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.v.OrderedMap;

public final class CommonUtils {

    /**
     * Both fields refer to the same object, and the constructor is private.
     */
    public static final CommonUtils instance = new CommonUtils();
    public static final CommonUtils INSTANCE = instance;

    private CommonUtils() {
    }

    /**
     * Throws only when the condition is true and Flags.enabled is set; with the flag off, a true
     * condition is ignored.
     */
    public static final void throwIfTrue(boolean condition, String message) {
        if (condition && Flags.enabled) {
            throw new RuntimeException(message);
        }
    }

    /**
     * This check and the next three (assertNull through throwIfFalse) depend on
     * Flags.verboseLogEnabled, not Flags.enabled.
     */
    public static final void throwIfNull(Object value, String message) {
        if (value == null && Flags.verboseLogEnabled) {
            throw new RuntimeException(message);
        }
    }

    public static final void throwIfNotNull(Object value, String message) {
        if (value != null && Flags.verboseLogEnabled) {
            throw new RuntimeException(message);
        }
    }

    public static final void assertNull(Object value, String message) {
        throwIfNotNull(value, message);
    }

    public static final void throwIfFalse(boolean condition, String message) {
        if (!condition && Flags.verboseLogEnabled) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Compares with Intrinsics.areEqual, so a null value matches a null element: {"a", null} with
     * null gives true, and with "b" gives false. An empty array gives false at once.
     */
    public static final boolean arrayContains(String[] array, String value) {
        boolean isEmpty = array.length == 0;
        if (isEmpty) {
            return false;
        } else {
            int length = array.length;

            for(int i = 0; i < length; ++i) {
                String item = array[i];
                if (Intrinsics.areEqual(item, value)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Walks the keys by index, in the order params.keys() lists them, and puts each key with the
     * value looked up for it into a new map.
     */
    public static final <K, T> OrderedMap<K, T> copyMap(OrderedMap<K, T> params) {
        OrderedMap<K, T> copy = new OrderedMap<>();
        int i = 0;

        for(int size = params.size(); i < size; ++i) {
            K key = params.keys().get(i);
            copy.put(key, params.get(key));
        }

        return copy;
    }

    /**
     * Null-tolerant equality: (null, null) is true, (null, "x") and ("x", null) are false, and
     * otherwise first.equals(second) decides.
     */
    public static final boolean safeEquals(Object first, Object second) {
        return first == null ? first == second : (second == null ? false : Intrinsics.areEqual(first, second));
    }

    /**
     * When withCause is set, this recurses down the cause chain, appending ", cause..." and the
     * cause's own text at each level, and stops at the first throwable whose getCause() is null.
     */
    public static final String stackTraceWithCause(Throwable e, boolean withCause) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String text = stringWriter.toString();
        if (withCause) {
            if (e.getCause() != null) {
                text = text + StringsKt.trimIndent("\n                    , cause...\n                    " + stackTraceWithCause(e.getCause(), withCause) + "\n                    ");
            }
        }

        return text;
    }

    // each bit of mask marks an argument that takes its default value
    public static String stackTraceToStringWithDefaults(Throwable e, boolean withCause, int mask, Object marker) {
        Throwable throwable = e;
        // Bit 1 replaces e with a new Exception, so the text shows the stack at this call instead
        // of e's.
        if ((mask & 1) != 0) {
            throwable = new Exception();
        }

        // Bit 2 forces withCause to false, whatever was passed.
        if ((mask & 2) != 0) {
            withCause = false;
        }

        return stackTraceWithCause(throwable, withCause);
    }

    public static final String stackTraceToString(Throwable e) {
        // Mask 2 keeps e and returns only its own trace, with no appended cause section.
        return stackTraceToStringWithDefaults(e, false, 2, (Object)null);
    }

    /**
     * Rounds down to a power of two through log2: 10 gives floor(3.32) = 3, so 8, and 1 gives 1.
     * Any value of 0 or below gives 1.
     */
    public static final int floorPowerOfTwo(int value) {
        if (value <= 0) {
            return 1;
        } else {
            return (int)Math.pow(2.0, Math.floor(
                    Math.log(value) / Math.log(2.0)));
        }
    }

    /**
     * Decodes the bytes as UTF-8; if reading fails it prints the IOException's trace and returns
     * null instead of throwing.
     */
    public static final String readStreamToString(InputStream inputStream) {
        String result;
        try {
            // Reads until the end of the stream, so the result holds all remaining bytes.
            result = new String(FileUtils.readAllBytes(inputStream), Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * In verbose-log mode e is rethrown inside a RuntimeException; otherwise it is dropped. Unlike
     * the other helpers, this is an instance method reached through instance or INSTANCE.
     */
    public final void rethrowIfDebug(Exception e) {
        if (Flags.verboseLogEnabled) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null and unparseable text such as "abc" both give NaN; "1.5" gives 1.5f.
     */
    public static final float parseFloatOrNaN(String text) {
        try {
            if (text != null) {
                return Float.parseFloat(text);
            }
        } catch (NumberFormatException e) {
            // not a number, NaN is returned below
        }

        return Float.NaN;
    }

    /**
     * Returns -1, 1 or 0. If either argument is NaN, both comparisons are false, so the result is
     * 0.
     */
    public static final int compareFloats(float first, float second) {
        return first < second ? -1 : (first > second ? 1 : 0);
    }

    /**
     * Null, "", and any text that parseInt rejects give 0, including out-of-range input such as
     * "3000000000"; "42" gives 42.
     */
    public static final int parseIntOrZero(String text) {
        boolean isNotEmpty;
        try {
            if (text != null) {
                isNotEmpty = !Intrinsics.areEqual("", text);
            } else {
                isNotEmpty = false;
            }

            if (!isNotEmpty) {
                return 0;
            }

            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
