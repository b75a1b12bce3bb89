/*
 * Turns unit ids into the short suffixes shown after values. A table from unit id to localization
 * key is built once, on first use, through a Kotlin lazy holder. getPostfix translates the
 * looked-up key through LocaleStrings, while getRawPostfix returns the key untranslated.
 */
package rs.lib.mp.units;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Log2;
import rs.lib.mp.locale.LocaleStrings;

public final class UnitLabels {
    public static final UnitLabels instance = new UnitLabels();
    /**
     * Kotlin lazy runs PostfixTableInitializer on the first getValue and returns the same map on
     * every later call.
     */
    private static final Lazy postfixes = LazyKt.lazy(PostfixTableInitializer.instance);

    private UnitLabels() {
    }

    /**
     * A table hit is translated. An id missing from the table falls to the literal checks, and any
     * other id is logged and gives an empty string. A null id throws NullPointerException at the
     * first equals.
     */
    public static final String getPostfix(String unitId) {
        String key = instance.getPostfixTable().get(unitId);
        if (key != null) {
            return LocaleStrings.translate(key);
        }
        if (unitId.equals("in")) {
            return "\"";
        }
        if (unitId.equals("c")) {
            return "°C";
        }
        if (unitId.equals("f")) {
            return "°F";
        }
        Log2.logSevere("Units.getPostfix(), postix not found, unitId=" + unitId);
        return "";
    }

    /**
     * Gives the stored key, or null for an unknown id, with no logging or fallback.
     */
    public static final String getRawPostfix(String unitId) {
        return instance.getPostfixTable().get(unitId);
    }

    private final HashMap<String, String> getPostfixTable() {
        return (HashMap) postfixes.getValue();
    }

    static final class PostfixTableInitializer extends Lambda<HashMap<String, String>> implements Function0<HashMap<String, String>> {
        public static final PostfixTableInitializer instance = new PostfixTableInitializer();

        PostfixTableInitializer() {
            super(0);
        }

        public final HashMap<String, String> invoke() {
            HashMap<String, String> table = new HashMap<>();
            // The c and f values are display strings rather than id_ keys, yet getPostfix still
            // passes them to translate.
            table.put("c", "°C");
            table.put("f", "°F");
            table.put("mm", "id_unit_short_millimetres");
            table.put("cm", "id_unit_short_centimetres");
            table.put("m", "id_unit_short_metres");
            table.put("km", "id_unit_short_kilometres");
            table.put("foot", "id_unit_short_feet");
            table.put("mile", "id_unit_short_miles");
            table.put("mph", "id_unit_short_miles_per_hour");
            table.put("kph", "id_unit_short_kilometres_per_hour");
            table.put("mps", "id_unit_short_metres_per_second");
            table.put("knot", "id_unit_short_knots");
            table.put("beaufort", "id_unit_short_beaufort");
            table.put("mbar", "id_unit_short_millibar");
            table.put("kpa", "id_unit_short_kilopascal");
            table.put("hpa", "id_unit_short_hectopascal");
            table.put("in", "id_unit_short_inches");
            return table;
        }
    }
}
