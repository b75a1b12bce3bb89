package lib.android.ui.util;

import android.view.View;

/**
 * Layout arithmetic that runs from the leading edge: in right-to-left layouts offsets are
 * subtracted instead of added.
 */
public final class RtlUtil {
    private RtlUtil() {
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The sum of the values, negated when rtl. */
    public static int sumInts(boolean rtl, int... values) {
        int sum = 0;
        for (int value : values) sum += value;
        return rtl ? -sum : sum;
    }

    /** The sum of the values, negated when rtl. */
    public static float sumFloats(boolean rtl, float... values) {
        float sum = 0;
        for (float value : values) sum += value;
        return rtl ? -sum : sum;
    }
}
