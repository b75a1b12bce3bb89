/*
 * Holds one location id string and loads or saves it under the "locationId" JSON key. After
 * setCheckEnabled(true), loading, setting and saving first call
 * PlatformUtils.getSharedFactory().prepare(); otherwise that call is skipped.
 */
package yo.lib.mp.model.location;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.json.JsonValues;

public final class LocationId {
    private boolean checkEnabled;
    private String locationId;

    private final void checkThread() {
        if (!checkEnabled) return;
        PlatformUtils.getSharedFactory().prepare();
    }

    public final String getLocationId() {
        return locationId;
    }

    public final boolean loadFromJson(JsonObject json) {
        checkThread();
        // A null object leaves the current id unchanged and returns false; the thread check has
        // already run by this point.
        if (json == null) return false;
        setLocationId(JsonValues.getString(json, "locationId"));
        return true;
    }

    public final void setLocationId(String value) {
        // The value is stored before the check runs.
        this.locationId = value;
        checkThread();
    }

    public final void setCheckEnabled(boolean value) {
        checkEnabled = value;
    }

    public final void saveToJson(Map<String, JsonElement> parent) {
        checkThread();
        JsonValues.putString(parent, "locationId", locationId);
    }
}
