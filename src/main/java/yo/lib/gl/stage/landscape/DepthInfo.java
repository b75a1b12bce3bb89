/*
 * Holds a landscape's depth parameters, filled from JSON by readJson: near, far and horizon
 * distances in meters, the depth where the horizon starts, and a horizontal shift for the horizon
 * graph. Each field starts at the same default that is used when its JSON key is absent, so an
 * instance read from an empty object matches a fresh one.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonValues;

public final class DepthInfo {
    private static final float NEAR_METERS = 300.0f;

    private static final float FAR_METERS = 1500.0f;
    private static final float HORIZON_START_DEPTH = 1.0f;
    private static final float HORIZON_METERS = 0.0f;
    private static final float HORIZON_GRAPH_SHIFT_X = 5000.0f;

    public static final Companion Companion = new Companion();

    private float farMeters = 1500.0f;
    private float horizonGraphShiftX = 5000.0f;
    private float horizonMeters;
    private float horizonStartDepth = 1.0f;
    private float nearMeters = 300.0f;

    public static final class Companion {
        private Companion() {
        }
    }

    public final float getFarMeters() {
        return this.farMeters;
    }

    public final float getHorizonGraphShiftX() {
        return this.horizonGraphShiftX;
    }

    public final float getHorizonMeters() {
        return this.horizonMeters;
    }

    public final float getHorizonStartDepth() {
        return this.horizonStartDepth;
    }

    public final float getNearMeters() {
        return this.nearMeters;
    }

    /**
     * Every field is overwritten on each call. A key missing from json resets that field to its
     * default rather than keeping the previous value.
     */
    public final void readJson(JsonElement json) {
        this.nearMeters = JsonValues.getFloatOr(json, "nearMeters", NEAR_METERS);
        this.farMeters = JsonValues.getFloatOr(json, "farMeters", FAR_METERS);
        this.horizonMeters = JsonValues.getFloatOr(json, "horizonMeters", HORIZON_METERS);
        this.horizonStartDepth = JsonValues.getFloatOr(json, "horizonStartDepth", HORIZON_START_DEPTH);
        this.horizonGraphShiftX = JsonValues.getFloatOr(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
    }
}
