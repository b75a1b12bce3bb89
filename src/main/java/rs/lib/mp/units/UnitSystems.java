package rs.lib.mp.units;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.core.SystemContext;
import app.event.Signal;
import app.json.JsonUtil;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.x.Event;
import yo.lib.model.repository.Options;

/**
 * The unit systems the user can choose from, the current one (kept in the app's options), and
 * values of an aspect formatted in the current system. Values are given in base units: Celsius,
 * metres per second, millibar, metres, millimetres.
 */
public final class UnitSystems {
    public static final Signal<Event> unitSystemChanged = new Signal<>();

    private static final String OPTIONS_NODE = "units";
    private static final Map<String, UnitSystem> systems = new LinkedHashMap<>();
    private static UnitSystem current;

    static {
        add("us", "USA", "f", "mph", "in", "mile", "in");
        add("metric", "Metric", "c", "kph", "mbar", "km", "mm");
        add("uk", "UK", "c", "mph", "mbar", "mile", "mm");
        add("finland", "Finland", "c", "mps", "hpa", "km", "mm");
        add("russia", "Russia", "c", "mps", "mm", "km", "mm");
        add("custom", "Custom", "c", "kph", "mbar", "km", "mm");
        systems.get("russia").setPressureLevel("location");
    }

    private UnitSystems() {
    }

    private static void add(String id, String name, String temperature, String windSpeed, String pressure, String distance, String rainRate) {
        HashMap<String, String> units = new HashMap<>();
        units.put("temperature", temperature);
        units.put("wind_speed", windSpeed);
        units.put("pressure", pressure);
        units.put("distance", distance);
        units.put("rain_rate", rainRate);
        systems.put(id, new UnitSystem(id, name, units));
    }

    public static UnitSystem findById(String id) {
        return systems.get(id);
    }

    /**
     * The system of the device's country: USA, UK, Finland, Russia (and its neighbours), else
     * metric.
     */
    public static String detectSystemId() {
        String country = Locale.getDefault().getCountry();
        switch (country) {
            case "US":
            case "LR":
            case "MM":
                return "us";
            case "GB":
                return "uk";
            case "FI":
                return "finland";
            case "RU":
            case "BY":
            case "KZ":
                return "russia";
            default:
                return "metric";
        }
    }

    /**
     * The system chosen last, kept in the app's options (with the custom system's units); before
     * any choice, the system of the device's country.
     */
    public static UnitSystem getCurrent() {
        if (current != null) return current;
        Options options = Options.getToLoad();
        // before the options are read, the country's system stands in
        if (options == null || !options.isLoaded()) return findById(detectSystemId());
        JSONObject node = JsonUtil.getObject(options.getJson(), OPTIONS_NODE);
        JSONObject custom = JsonUtil.getObject(node, "custom");
        if (custom != null) findById("custom").load(JsonValues.parseObjectOrNull(custom.toString()));
        UnitSystem saved = findById(JsonUtil.getStringOr(node, "id", ""));
        current = saved != null ? saved : findById(detectSystemId());
        return current;
    }

    public static void setCurrent(String id) {
        UnitSystem system = findById(id);
        if (system == null) throw new IllegalArgumentException("Unknown unit system, id=" + id);
        save(system);
        if (system == current) return;
        current = system;
        unitSystemChanged.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * Writes the chosen system's id, and the custom system's units when it is the chosen one, to
     * the app's options. They are written on the main thread: a system set on another (the stage's
     * thread, as for a screenshot city) is not kept.
     */
    private static void save(UnitSystem system) {
        Options options = Options.getToLoad();
        if (options == null || !options.isLoaded() || !SystemContext.requireInstance().isRunning()) return;
        JSONObject node = JsonUtil.getObjectOrCreate(Options.getWrite().getJson(), OPTIONS_NODE, true);
        JsonUtil.putString(node, "id", system.getId());
        if ("custom".equals(system.getId())) {
            Map<String, JsonElement> units = new LinkedHashMap<>();
            system.save(units);
            JsonUtil.putObject(node, "custom", JsonUtil.parseJson(new JsonObject(units).toString()));
        }
        options.invalidate();
    }

    /**
     * The value, given in the aspect's base unit, converted to the current system's unit and
     * rounded for display, e.g. format("temperature", 20.4, true) gives "69°F" in the USA system.
     */
    public static String format(String aspectId, double value, boolean withUnit) {
        UnitSystem system = getCurrent();
        String unit = system.getUnit(aspectId);
        Object converter = UnitMap.getShared().getDimensionUnits(aspectId).get(unit);
        double v = converter instanceof UnitMap.UnitConverter ? ((UnitMap.UnitConverter) converter).toBase(value) : value;
        String text = formatNumber(aspectId, unit, v);
        if ("temperature".equals(aspectId) && system.isShowPlusSign() && Math.round(v) > 0) text = "+" + text;
        if (!withUnit) return text;
        return "temperature".equals(aspectId) ? text + UnitLabels.getPostfix(unit) : text + " " + UnitLabels.getPostfix(unit);
    }

    /**
     * Kotlin default-argument form of format: the fourth argument is unused.
     */
    public static String format(String aspectId, double value, boolean withUnit, Object unused, int mask, Object marker) {
        return format(aspectId, value, withUnit);
    }

    public static String formatAspect(String aspectId, double value, boolean withUnit, Object unused) {
        return format(aspectId, value, withUnit);
    }

    private static String formatNumber(String aspectId, String unit, double v) {
        if ("in".equals(unit) || ("distance".equals(aspectId) && v < 10)) {
            return String.format(Locale.US, "in".equals(unit) ? "%.2f" : "%.1f", v);
        }
        if ("rain_rate".equals(aspectId)) return String.format(Locale.US, "%.1f", v);
        return String.valueOf(Math.round(v));
    }
}
