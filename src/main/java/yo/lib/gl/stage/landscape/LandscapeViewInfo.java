/*
 * Per-view record for a landscape: an id, optional water state and the view manifest, tied to its
 * parent LandscapeInfo. readJson and writeJson carry the id and water to and from JSON. They
 * create a WaterInfo on first need and reuse it afterwards. setManifest always stores the
 * manifest. Only when that manifest has water does it also copy the manifest's id and pass the
 * water manifest to the WaterInfo; without water the id is left as it was. invalidate forwards to
 * the parent info, which invalidates everything it holds.
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonValues;

public final class LandscapeViewInfo {
    public static final Companion Companion = new Companion(null);
    public static String ID_NIGHT = "night";
    private String id;
    private final LandscapeInfo landscapeInfo;
    private LandscapeViewManifest _manifest;
    private WaterInfo water;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public final String getId() {
        return this.id;
    }

    public final LandscapeInfo getLandscapeInfo() {
        return this.landscapeInfo;
    }

    public final LandscapeViewManifest getManifest() {
        return this._manifest;
    }

    public final WaterInfo getWater() {
        return this.water;
    }

    public final void invalidate() {
        this.landscapeInfo.invalidateAll();
    }

    /**
     * A null id never equals the night id, so a view with no id is not night.
     */
    public final boolean isNight() {
        String id = this.id;
        return Intrinsics.areEqual(ID_NIGHT, id);
    }

    public final void readJson(JsonObject node) {
        WaterInfo water;
        this.id = JsonValues.getString(node, "id");
        JsonObject waterNode = JsonValues.getObject(node, "water");
        // With no "water" object in the JSON, any existing water state is kept rather than
        // cleared.
        if (waterNode != null) {
            if (this.water != null) {
                water = this.water;
            } else {
                water = new WaterInfo(this);
                this.water = water;
            }
            water.readJson(waterNode);
        }
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setManifest(LandscapeViewManifest value) {
        this._manifest = value;
        WaterManifest water = value.getWater();
        // The id is taken from the manifest only inside this branch, so a manifest without water
        // leaves a stale or null id in place.
        if (water != null) {
            this.id = value.getId();
            WaterInfo waterInfo = this.water;
            if (waterInfo == null) {
                waterInfo = new WaterInfo(this);
                this.water = waterInfo;
            }
            waterInfo.setManifest(water);
        }
    }

    public final void setWater(WaterInfo water) {
        this.water = water;
    }

    public final void writeJson(Map<String, JsonElement> map) {
        JsonValues.putString(map, "id", this.id);
        WaterInfo waterInfo = this.water;
        if (waterInfo != null) {
            // Water goes into a nested "water" object created under the map. With no water, no
            // such key is written.
            waterInfo.writeJson(JsonValues.INSTANCE.createChildObject(map, "water"));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
