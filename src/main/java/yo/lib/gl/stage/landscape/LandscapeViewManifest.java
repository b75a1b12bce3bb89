/*
 * Describes one view of a landscape: photo credits, entrance mode, rotation, horizon level, blur,
 * sky options, size, and optional depth, parallax and water settings. Width, height, horizon level
 * and HUD conflict level use -1 for unset. readJson overwrites every field except id and the
 * owning manifest. writeJson emits only credits, description, entrance, outline blur, rotation,
 * wantSky, horizon level and blur radius. Size, HUD level, sky range, depth, parallax and water
 * therefore don't survive a write and read round trip. Many accessors synchronize on the instance,
 * while others, such as rotation, id and water, do not.
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import app.core.DebugLog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.FloatRange;
import rs.lib.mp.json.JsonValues;
import rs.lib.util.CommonUtils;

public final class LandscapeViewManifest {
    public static final Companion Companion = new Companion(null);
    /**
     * Entrance codes: delayed is 0 and is also the field's initial value; instant is 1.
     */
    public static final int ENTRANCE_DELAYED = 0;
    public static final int ENTRANCE_INSTANT = 1;
    private int entranceMode;
    private final LandscapeManifest manifest;
    private String description;
    private String photoSource;
    private String photoAuthor;
    private String photoUrl;
    private String id;
    private boolean isOutlineBlurRequired;
    private int rotation;
    private int horizonLevel;
    private float blurRadius;
    private DepthInfo depthInfo;
    private ParallaxInfo parallaxInfo;
    private FloatRange skyLevelRange;
    private int hudConflictLevel;
    private boolean wantSky;
    private WaterManifest water;
    private int width;
    private int height;

    /**
     * Starts with size, horizon level and HUD level unset (-1), blur radius 1, sky wanted and
     * delayed entrance.
     */
    public LandscapeViewManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
        this.width = -1;
        this.height = -1;
        this.horizonLevel = -1;
        this.blurRadius = 1.0f;
        this.hudConflictLevel = -1;
        this.wantSky = true;
    }

    /**
     * Mapping: a null entrance gives delayed, "instant" gives 1 and "delayed" gives 0. Any other
     * text throws IllegalArgumentException, which escapes readJson and leaves the fields set
     * before the "entrance" step already changed.
     */
    private final int entranceModeFromString(String mode) {
        if (mode == null) {
            return 0;
        }
        if (Intrinsics.areEqual("instant", mode)) {
            return 1;
        }
        if (Intrinsics.areEqual("delayed", mode)) {
            return 0;
        }
        throw new IllegalArgumentException("unexpected mode=" + mode);
    }

    /**
     * The switch reads the entranceMode field. Delayed maps to null, which entranceModeFromString
     * turns back into delayed.
     */
    private final String entranceModeToString(int mode) {
        int i = this.entranceMode;
        if (i == 0) {
            return null;
        }
        if (i == 1) {
            return "instant";
        }
        throw new IllegalArgumentException("unexpected mode=" + mode);
    }

    /**
     * Returns null when the object is absent or when either min or max reads as NaN. A range with
     * only one bound is dropped entirely.
     */
    private final synchronized FloatRange parseRange(JsonObject node) {
        if (node == null) {
            return null;
        }
        float min = JsonValues.getFloat(node, "min");
        float max = JsonValues.getFloat(node, "max");
        if (Float.isNaN(min) || Float.isNaN(max)) {
            return null;
        }
        return new FloatRange(min, max);
    }

    private final DepthInfo readDepthMapJson(JsonObject node) {
        JsonElement depthMapJson = JsonValues.INSTANCE.getByPath(node, "depthMap");
        if (depthMapJson == null) {
            return null;
        }
        DepthInfo depthInfo = new DepthInfo();
        depthInfo.readJson(depthMapJson);
        return depthInfo;
    }

    private final ParallaxInfo readParallaxMapJson(JsonObject node) {
        JsonElement parallaxJson = JsonValues.INSTANCE.getByPath(node, "parallaxMap");
        if (parallaxJson == null) {
            return null;
        }
        ParallaxInfo parallaxInfo = new ParallaxInfo();
        parallaxInfo.readJson(parallaxJson);
        return parallaxInfo;
    }

    /**
     * A missing "water" key gives no water. An empty object {} means the view inherits the water
     * manifest of the landscape's default view, and that same instance is returned.
     */
    private final WaterManifest readWaterJson(JsonElement json) {
        JsonObject object = JsonValues.getObject(json, "water");
        if (object == null) {
            return null;
        }
        if (object.isEmpty()) {
            return this.manifest.getDefaultView().water;
        }
        WaterManifest waterManifest = new WaterManifest();
        waterManifest.readJson(object);
        return waterManifest;
    }

    public final synchronized float getBlurRadius() {
        return this.blurRadius;
    }

    public final DepthInfo getDepthInfo() {
        return this.depthInfo;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getEntranceMode() {
        return this.entranceMode;
    }

    public final synchronized int getHeight() {
        return this.height;
    }

    public final synchronized int getHorizonLevel() {
        return this.horizonLevel;
    }

    public final synchronized int getHudConflictLevel() {
        return this.hudConflictLevel;
    }

    public final String getId() {
        return this.id;
    }

    public final ParallaxInfo getParallaxInfo() {
        return this.parallaxInfo;
    }

    public final String getPhotoAuthor() {
        return this.photoAuthor;
    }

    public final String getPhotoSource() {
        return this.photoSource;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final synchronized FloatRange getSkyLevelRange() {
        return this.skyLevelRange;
    }

    public final WaterManifest getWater() {
        return this.water;
    }

    public final synchronized int getWidth() {
        return this.width;
    }

    public final synchronized boolean isHorizonLevelSet() {
        return this.horizonLevel >= 0;
    }

    public final boolean isOutlineBlurRequired() {
        // Manifests with a format version below 2 always report that outline blur is required,
        // whatever the stored flag says.
        if (this.manifest.getFormatVersion() < 2) {
            return true;
        }
        return this.isOutlineBlurRequired;
    }

    public final synchronized void readJson(JsonObject node) {
        String description = JsonValues.getString(node, "description");
        if (description == null) {
            description = "";
        }
        this.description = description;
        String photoSource = JsonValues.getString(node, "photoSource");
        if (photoSource == null) {
            photoSource = "";
        }
        this.photoSource = photoSource;
        this.photoAuthor = JsonValues.getStringOr(node, "photoAuthor", "");
        this.photoUrl = JsonValues.getStringOr(node, "photoUrl", "");
        this.entranceMode = entranceModeFromString(JsonValues.getStringOr(node, "entrance", null));
        this.isOutlineBlurRequired = JsonValues.getBooleanOr(node, "outlineBlurRequired", false);
        this.rotation = JsonValues.getIntOr(node, "rotation", 0);
        // Reset to true first, so a missing key on a reread does not keep an earlier false.
        this.wantSky = true;
        if (JsonValues.hasKey(node, "wantSky")) {
            this.wantSky = JsonValues.getBooleanOr(node, "wantSky", true);
        }
        // A missing "horizonLevel" key reads as -1, which setHorizonLevel accepts as unset.
        setHorizonLevel(JsonValues.getIntOr(node, "horizonLevel", -1));
        // A missing key gives 0, not the constructor's default of 1.
        setBlurRadius(JsonValues.getFloatOr(node, "blurRadius", 0.0f));
        this.hudConflictLevel = JsonValues.getIntOr(node, "hudConflictLevel", -1);
        this.width = JsonValues.getIntOr(node, "width", -1);
        this.height = JsonValues.getIntOr(node, "height", -1);
        // Each of these is replaced on every read. A missing key sets it to null rather than
        // keeping the previous value.
        this.skyLevelRange = parseRange(JsonValues.getObject(node, "skyLevelRange"));
        this.depthInfo = readDepthMapJson(node);
        this.parallaxInfo = readParallaxMapJson(node);
        this.water = readWaterJson(node);
    }

    public final void resetHorizonLevel() {
        setHorizonLevel(-1);
    }

    /**
     * Wraps at most once: 350 + 30 = 380 becomes 20, and 10 - 30 = -20 becomes 340. Exactly 360 is
     * kept, and 0 + 800 gives 440 because only one 360 is subtracted.
     */
    public final void rotate(int delta) {
        int intRef = this.rotation + delta;
        this.rotation = intRef;
        if (intRef > 360) {
            this.rotation = intRef - 360;
        } else if (intRef < 0) {
            this.rotation = intRef + 360;
        }
    }

    public final synchronized void setBlurRadius(float value) {
        int sign = value < 0.0f ? -1 : value == 0.0f ? 0 : 1;
        this.blurRadius = value;
    }

    public final synchronized void setDescription(String description) {
        this.description = description;
    }

    public final synchronized void setHeight(int value) {
        this.height = value;
    }

    public final synchronized void setHorizonLevel(int value) {
        // Any value below -1 throws here, so the branch below can never be reached through this
        // method; -1 means unset.
        CommonUtils.throwIfFalse(value >= -1, "Invalid level value " + value);
        this.horizonLevel = value;
        if (value < 0 && value != -1) {
            DebugLog.logException(new IllegalArgumentException("Invalid horizon level " + value));
            this.horizonLevel = 0;
        }
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setOutlineBlurRequired(boolean value) {
        this.isOutlineBlurRequired = value;
    }

    public final void setPhotoAuthor(String photoAuthor) {
        this.photoAuthor = photoAuthor;
    }

    public final synchronized void setPhotoSource(String photoSource) {
        this.photoSource = photoSource;
    }

    public final void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final synchronized void setWantSky(boolean wantSky) {
        this.wantSky = wantSky;
    }

    public final synchronized void setWidth(int width) {
        this.width = width;
    }

    public final synchronized boolean wantSky() {
        return this.wantSky;
    }

    public final synchronized void writeJson(Map<String, JsonElement> map) {
        JsonValues.putString(map, "photoAuthor", this.photoAuthor);
        JsonValues.putString(map, "photoUrl", this.photoUrl);
        JsonValues.putString(map, "photoSource", this.photoSource);
        JsonValues.putString(map, "description", this.description);
        JsonValues.putString(map, "entrance", entranceModeToString(this.entranceMode));
        // Goes through isOutlineBlurRequired(), so a manifest with a format version below 2 writes
        // true even when the stored flag is false.
        JsonValues.putBooleanUnlessDefault(map, "outlineBlurRequired", isOutlineBlurRequired(), false);
        JsonValues.putInt(map, "rotation", this.rotation);
        // Written only when the value is false; true is left out, and readJson then reads the
        // missing key as true.
        JsonValues.putBooleanUnlessDefault(map, "wantSky", this.wantSky, true);
        // An unset level (-1) is left out, and readJson reads the missing key back as -1.
        int iRef = this.horizonLevel;
        if (iRef != -1) {
            JsonValues.putInt(map, "horizonLevel", iRef);
        }
        // Always written, so a later read never falls back to readJson's default of 0.
        JsonValues.putFloat(map, "blurRadius", this.blurRadius);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
