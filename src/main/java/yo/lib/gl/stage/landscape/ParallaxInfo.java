/*
 * Holds parallax settings read from JSON: quality, focus, an optional radius factor and a speed in
 * revolutions per second. readJson is the only place these are set. Before it runs, quality is 1,
 * focus and speed are 0, and the radius factor is null.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.display.Point2;
import rs.lib.mp.json.JsonValues;

public final class ParallaxInfo {
    public static final Companion Companion = new Companion(null);
    private static final int QUALITY = 1;
    private static final float FOCUS = 0.0f;
    /**
     * Fallback for a missing "speedRps" key. It is a mutable static, so changing it affects every
     * later readJson call on any instance.
     */
    public static float SPEED_RPS = 0.25f;
    private int quality = 1;
    private float focus;
    private Point2 radiusFactor;
    private float speedRps;

    public final float getFocus() {
        return this.focus;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final Point2 getRadiusFactor() {
        return this.radiusFactor;
    }

    public final float getSpeedRps() {
        return this.speedRps;
    }

    public final void readJson(JsonElement json) {
        this.quality = JsonValues.getIntOr(json, "quality", 1);
        this.focus = JsonValues.getFloatOr(json, "focus", 0.0f);
        // Cleared first so that rereading JSON without the key leaves no stale factor.
        this.radiusFactor = null;
        Object byPath = JsonValues.INSTANCE.getByPath(json, "radiusFactor");
        JsonElement json2 = byPath instanceof JsonElement ? (JsonElement) byPath : null;
        // Two shapes are accepted. One is an object whose x and y are both required, so {"x": 0.5}
        // throws NumberFormatException with the whole JSON in the message. The other is a single
        // number applied to both axes, so 0.3 gives (0.3, 0.3).
        if (json2 != null && (json2 instanceof JsonObject)) {
            float x = JsonValues.getFloat(json2, "x");
            if (Float.isNaN(x)) {
                throw new NumberFormatException("x is unexpected, json..." + JsonValues.toJsonString(json));
            }
            float y = JsonValues.getFloat(json2, "y");
            if (!Float.isNaN(y)) {
                Point2 point2 = new Point2(x, y);
                this.radiusFactor = point2;
            } else {
                throw new NumberFormatException("y is unexpected, json..." + JsonValues.toJsonString(json));
            }
        } else {
            float orNan = JsonValues.getFloatOr(json, "radiusFactor", Float.NaN);
            // A missing key reads as NaN here, leaving the factor null.
            if (!Float.isNaN(orNan)) {
                Point2 point22 = new Point2(orNan, orNan);
                this.radiusFactor = point22;
            }
        }
        this.speedRps = JsonValues.getFloatOr(json, "speedRps", SPEED_RPS);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
