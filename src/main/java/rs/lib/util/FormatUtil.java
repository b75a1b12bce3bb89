package rs.lib.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class FormatUtil {
    /**
     * At most two decimals, a dot as separator, e.g. 1.5 as "1.5" and 0.125 as "0.12".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    private FormatUtil() {
    }
}
