/*
 * Holds a named unit system, made of the unit chosen for each aspect plus a pressure level, and
 * signals listeners about edits. setUnit, setPressureLevel and load call resume on a ScheduledTask
 * that wraps a validator, and the validator's run dispatches null on the changes signal; validate
 * calls run2 on that same task. save writes the same JSON shape that load reads: an aspect array
 * of id and unit objects, and a pressureLevel object with a value field.
 */
package rs.lib.mp.units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import app.event.Signal;
import rs.lib.mp.json.JsonValues;
import rs.lib.mp.locale.LocaleStrings;

public final class UnitSystem {
    public static final Companion Companion = new Companion();
    private HashMap<String, String> aspectUnits;
    private Signal<Object> changes;
    private String pressureLevel;
    private final String name;
    private final String systemId;
    private final Task2 validator;
    private ScheduledTask validateTask;

    public UnitSystem(String id, String _name, HashMap<String, String> map) {
        this.systemId = id;
        this.name = _name;
        // The map is kept as passed, not copied, so the caller's later edits show up here until
        // load replaces it.
        this.aspectUnits = map;
        this.changes = new Signal<>(false, 1, null);
        this.validator = new Task2() {
            @Override
            public void run() {
                UnitSystem.this.getChanges().dispatch(null);
            }
        };
        this.validateTask = new ScheduledTask(this.validator, "UnitSystem.validate()", PlatformUtils.getSharedFactory());
        this.pressureLevel = "sea";
    }

    public final void validate() {
        this.validateTask.run2();
    }

    public final String getId() {
        return this.systemId;
    }

    public final String getDisplayName() {
        // Only a system named USA under an English system locale is relabelled; every other case
        // returns the stored name.
        return Objects.equals("USA", this.name) && Objects.equals("en", LocaleStrings.getLanguageCode(LocaleStrings.getSystemLocale())) ? "Imperial (USA)" : this.name;
    }

    public final Signal<Object> getChanges() {
        return this.changes;
    }

    public final String getPressureLevel() {
        return this.pressureLevel;
    }

    public final String getUnit(String aspectId) {
        String unit = this.aspectUnits.get(aspectId);
        // An unknown aspect is logged and null is returned, which isMetric then reads as not
        // Celsius.
        if (unit == null) {
            Log2.logSevere("UnitSystem.getUnit(), aspect not found, id=" + aspectId);
        }
        return unit;
    }

    public final boolean load(JsonObject json) {
        if (json == null) {
            return false;
        }
        // The old map is replaced before the aspect array is checked, so JSON without that array
        // throws and leaves an empty map behind.
        this.aspectUnits = new HashMap<>();
        JsonArray array = JsonValues.getArray(json, "aspect");
        if (array != null) {
            int size = array.size();
            for (int i = 0; i < size; i++) {
                JsonElement item = array.get(i);
                String id = JsonValues.getString(item, "id");
                String unit = JsonValues.getString(item, "unit");
                this.aspectUnits.put(id, unit);
                // Resumes once per item; with an empty array, resuming is left to
                // setPressureLevel.
                this.validateTask.resume();
            }
            JsonElement object = JsonValues.getObject(json, "pressureLevel");
            String level = JsonValues.getString(object, "value");
            if (level == null) {
                // With no stored value, the russia system defaults to location and every other
                // system to sea.
                level = Objects.equals("russia", this.systemId) ? "location" : "sea";
            }
            setPressureLevel(level);
            return true;
        }
        throw new IllegalStateException("Required value was null.");
    }

    public final void setPressureLevel(String value) {
        // An equal value is skipped, so reloading the current level does not resume the task.
        if (!Objects.equals(this.pressureLevel, value)) {
            this.validateTask.resume();
            this.pressureLevel = value;
        }
    }

    public final void setUnit(String aspectId, String unit) {
        this.aspectUnits.put(aspectId, unit);
        this.validateTask.resume();
    }

    public String toString() {
        String result = "";
        for (String key : this.aspectUnits.keySet()) {
            // trimIndent drops the blank first and last lines and the common indent, leaving
            // key=value plus a newline. Example: temperature=c with level sea, outside a Cyrillic
            // locale, gives temperature=c, pressureLevel=sea and showPlusSign=false on three
            // lines.
            result = result + StringsKt.trimIndent("\n                " + key + "=" + this.aspectUnits.get(key) + "\n\n                ");
        }
        return (result + "pressureLevel=" + this.pressureLevel + "\n") + "showPlusSign=" + isShowPlusSign();
    }

    public final String getUnitId(String aspectId) {
        return getUnit(aspectId);
    }

    public final boolean isMetric() {
        return Objects.equals("c", getUnit("temperature"));
    }

    /**
     * Numbers formatted without the unit are bare, so callers add the degree sign themselves.
     */
    public final boolean isPlainUnits() {
        return false;
    }

    public final boolean isUnitShown() {
        return false;
    }

    public final boolean isShowPlusSign() {
        // True only under a Cyrillic locale with Celsius temperature.
        return LocaleStrings.isCyrillicLocale() && Objects.equals("c", getUnit("temperature"));
    }

    public final void save(Map<String, JsonElement> parent) {
        List aspects = new ArrayList<>();
        parent.put("aspect", new JsonArray(aspects));
        Iterator<String> it = this.aspectUnits.keySet().iterator();
        while (it.hasNext()) {
            String aspectId = it.next();
            String unit = this.aspectUnits.get(aspectId);
            // LinkedHashMap keeps id before unit in each object. The order of aspects follows
            // HashMap iteration and is not fixed.
            java.util.LinkedHashMap aspectJson = new java.util.LinkedHashMap();
            JsonValues.putString(aspectJson, "id", aspectId);
            JsonValues.putString(aspectJson, "unit", unit);
            aspects.add(new JsonObject(aspectJson));
        }
        java.util.LinkedHashMap pressureLevelJson = new java.util.LinkedHashMap();
        JsonValues.putString(pressureLevelJson, "value", this.pressureLevel);
        parent.put("pressureLevel", new JsonObject(pressureLevelJson));
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
