/*
 * Tests the JsonValues helpers over kotlinx.serialization JSON. One test reads values by
 * slash-separated paths with fallbacks; the other builds maps, serializes them and reads them
 * back. Plain JUnit with no Robolectric runner.
 */
package rs.lib.mp.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

public class JsonValuesTest {

    @Test
    public void readsByPathWithDefaults() {
        JsonObject json = JsonValues.parseObject("{\"location\":{\"digest\":{\"id\":\"gn:1\",\"lat\":\"51.75\",\"n\":3}},\"flag\":true}");
        assertEquals("gn:1", JsonValues.getString(json, "location/digest/id"));
        // lat is stored as a JSON string, yet getDouble reads it as the number 51.75.
        assertEquals(51.75, JsonValues.getDouble(json, "location/digest/lat"), 0);
        assertEquals(3, JsonValues.getIntOr(json, "location/digest/n", 0));
        // A path step that is missing gives the fallback, 7.
        assertEquals(7, JsonValues.getIntOr(json, "location/missing/n", 7));
        // A path that ends at an object rather than a primitive reads as null.
        assertNull(JsonValues.getString(json, "location/digest"));
        assertEquals(true, JsonValues.getBooleanOr(json, "flag", false));
        assertNull(JsonValues.parseObjectOrNull("not json"));
    }

    /** A child object written after it was put in its parent is part of the parent, and defaults are left out. */
    @Test
    public void writesNestedObjectsThatReadBack() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        Map<String, JsonElement> child = JsonValues.createChildObject(map, "water");
        JsonValues.putFloat(child, "scale", 1.5f);
        // true equals the default true, so wantSky is not written.
        JsonValues.putBooleanUnlessDefault(map, "wantSky", true, true);
        // A null string is left out rather than written as JSON null.
        JsonValues.putString(map, "name", null);
        JsonObject json = JsonValues.parseObject(JsonValues.toJsonString(new JsonObject(map)));
        assertEquals(1.5f, JsonValues.getFloatOr(json, "water/scale", 0f), 0f);
        assertFalse(JsonValues.hasKey(json, "wantSky"));
        assertFalse(JsonValues.hasKey(json, "name"));
    }
}
