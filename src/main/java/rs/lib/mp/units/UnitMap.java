/*
 * Holds unit converters grouped by measured dimension and answers which dimensions a unit id
 * belongs to. The constructor fills the shared UnitTable map with one table per dimension, where
 * base units map to the string "base" and the rest map to a UnitConverter. getShared builds the
 * single instance on its first call. The reverse index from unit id to dimension ids is built from
 * UnitTable on the first getDimensionsOf, so table changes after that are not seen.
 */
package rs.lib.mp.units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Log2;

/**
 * Converts unit value from base unit to desired unit and from desired unit to base unit.
 */
public final class UnitMap {
    public static final Companion Companion = new Companion();
    private static UnitMap instance;
    private final Lazy reverseIndex;

    private UnitMap() {
        // A second construction is only logged; the tables below are then written again under the
        // same UnitTable keys.
        if (instance != null) {
            Log2.logSevere("UnitMap() called for the second time");
        }
        final HashMap temperatureUnits = new HashMap();
        temperatureUnits.put("c", "base");
        temperatureUnits.put("f", new TemperatureConverter());
        UnitTable.getTable().put("temperature", temperatureUnits);
        final HashMap distanceUnits = new HashMap();
        distanceUnits.put("m", "base");
        distanceUnits.put("km", Companion.scaleConverter(1000.0d));
        distanceUnits.put("foot", Companion.scaleConverter(0.3048d));
        distanceUnits.put("mile", Companion.scaleConverter(1609.3441247940063d));
        UnitTable.getTable().put("distance", distanceUnits);
        final HashMap rainRateUnits = new HashMap();
        rainRateUnits.put("mm", "base");
        rainRateUnits.put("in", Companion.scaleConverter(25.399999618530273d));
        UnitTable.getTable().put("rain_rate", rainRateUnits);
        final HashMap windSpeedUnits = new HashMap();
        windSpeedUnits.put("mps", "base");
        windSpeedUnits.put("kph", Companion.scaleConverter(0.2777777777777778d));
        windSpeedUnits.put("mph", Companion.scaleConverter(0.44704003228081596d));
        windSpeedUnits.put("knot", Companion.scaleConverter(0.5144444444444445d));
        windSpeedUnits.put("beaufort", Companion.beaufortConverter());
        UnitTable.getTable().put("wind_speed", windSpeedUnits);
        final HashMap pressureUnits = new HashMap();
        pressureUnits.put("mbar", "base");
        // mm and in sit in both rain_rate and pressure with different converters, so a unit id
        // alone does not pick a converter; the dimension table must be chosen first. Here mbar and
        // hpa both map to base.
        pressureUnits.put("mm", Companion.scaleConverter(1.3332239d));
        pressureUnits.put("hpa", "base");
        pressureUnits.put("in", Companion.scaleConverter(33.8638875405411d));
        UnitTable.getTable().put("pressure", pressureUnits);
        this.reverseIndex = LazyKt.lazy(ReverseIndexInitializer.instance);
    }

    public final Map<String, Object> getDimensionUnits(String id) {
        return (Map) UnitTable.getTable().get(id);
    }

    public final List<String> getDimensionsOf(String unitId) {
        // Returns null for a unit id that is in no table. The list order follows UnitTable key
        // iteration and is not fixed.
        return getReverseIndex().get(unitId);
    }

    private final Map<String, List<String>> getReverseIndex() {
        return (Map) this.reverseIndex.getValue();
    }

    /**
     * Builds the index from a unit id to the ids of the tables that contain it.
     */
    static final class ReverseIndexInitializer extends Lambda<HashMap<String, List<String>>> implements Function0<HashMap<String, List<String>>> {
        public static final ReverseIndexInitializer instance = new ReverseIndexInitializer();

        ReverseIndexInitializer() {
            super(0);
        }

        public final HashMap<String, List<String>> invoke() {
            HashMap<String, List<String>> index = new HashMap<>();
            // Appends each dimension id to the list of every unit it contains, so in ends up with
            // rain_rate and pressure, in no set order.
            for (String aspectId : (Set<String>) UnitTable.getTable().keySet()) {
                Map map = (Map) UnitTable.getTable().get(aspectId);
                if (map != null) {
                    Iterator<String> it = map.keySet().iterator();
                    while (it.hasNext()) {
                        String unitId = it.next();
                        List<String> list = index.get(unitId);
                        if (list == null) {
                            list = new ArrayList<>();
                            index.put(unitId, list);
                        }
                        list.add(aspectId);
                    }
                } else {
                    // A dimension key mapped to null stops the whole build.
                    throw new IllegalStateException("Required value was null.");
                }
            }
            return index;
        }
    }

    public static final class BeaufortConverter implements UnitConverter {
        BeaufortConverter() {
        }

        // A Beaufort number is not converted back, always 0.
        public double fromBase(double value) {
            return 0.0d;
        }

        // Metres per second to the Beaufort number, by thresholds in knots.
        public double toBase(double value) {
            // The divisor is a float literal widened to double. Example: 10 m/s is about 19.44
            // knots, which fails the 15 check and passes the 21 check, so the result is 5.
            double knots = value / 0.5144445f;
            // Only exact zero gives 0. Anything above zero up to 3 knots, and any negative value,
            // gives 1.
            if (knots == 0.0f) {
                return 0.0d;
            }
            if (knots <= 3.0f) {
                return 1.0d;
            }
            if (knots <= 6.0f) {
                return 2.0d;
            }
            if (knots <= 10.0f) {
                return 3.0d;
            }
            if (knots <= 15.0f) {
                return 4.0d;
            }
            if (knots <= 21.0f) {
                return 5.0d;
            }
            if (knots <= 27.0f) {
                return 6.0d;
            }
            if (knots <= 33.0f) {
                return 7.0d;
            }
            if (knots <= 40.0f) {
                return 8.0d;
            }
            if (knots <= 47.0f) {
                return 9.0d;
            }
            if (knots <= 55.0f) {
                return 10.0d;
            }
            // Above 63 knots gives 12, and so does NaN, because every comparison with NaN is
            // false.
            return knots <= 63.0f ? 11.0d : 12.0d;
        }
    }

    public static final class TemperatureConverter implements UnitConverter {
        TemperatureConverter() {
        }

        public double fromBase(double value) {
            // Both constants pass through float, so the factor is the float nearest 1.8 and
            // results may differ in the last digits. Example: fromBase(212) is (212 - 32) / 1.8,
            // about 100.
            double offset = (float) 32;
            double factor = (float) 1.8d;
            return (value - offset) / factor;
        }

        public double toBase(double value) {
            double factor = (float) 1.8d;
            double offset = (float) 32;
            // Example: toBase(100) is 100 * 1.8 + 32, about 212.
            return (value * factor) + offset;
        }
    }

    /**
     * The non-base entries of every dimension table implement this pair. For the scale and
     * temperature converters the two methods undo each other.
     */
    public interface UnitConverter {
        double fromBase(double value);

        double toBase(double value);
    }

    public static final class ScaleConverter implements UnitConverter {
        private final double scale;

        ScaleConverter(double scale) {
            this.scale = scale;
        }

        public double fromBase(double value) {
            // Example with the km scale 1000: fromBase(2.5) gives 2500, and toBase(2500) gives
            // 2.5.
            return value * this.scale;
        }

        public double toBase(double value) {
            return value / this.scale;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        private final UnitConverter beaufortConverter() {
            return new BeaufortConverter();
        }

        private final Object scaleConverter(double scale) {
            return new ScaleConverter(scale);
        }

        public final UnitMap getInstance() {
            // Builds a UnitMap only while the static field is null, so the tables are filled once
            // unless setInstance clears the field.
            UnitMap instance = UnitMap.getInstance();
            if (instance == null) {
                instance = new UnitMap();
                UnitMap.setInstance(instance);
            }
            return instance;
        }
    }

    public static final UnitMap getInstance() {
        // Stays null until getShared or Companion.getInstance has run; this getter never creates
        // an instance.
        return instance;
    }

    public static final void setInstance(UnitMap unitMap) {
        instance = unitMap;
    }

    public static final UnitMap getShared() {
        return Companion.getInstance();
    }
}
