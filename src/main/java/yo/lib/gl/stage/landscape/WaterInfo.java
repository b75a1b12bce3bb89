/*
 * Holds a water area's mask rectangle and reads and writes it as one comma-separated string under
 * the JSON key "maskRect". Each change to the mask invalidates the owning landscape view info.
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import kotlin.text.MatchResult;

import rs.lib.mp.display.Rect2;
import rs.lib.mp.json.JsonValues;

public final class WaterInfo {
    private final LandscapeViewInfo landscapeViewInfo;
    public WaterManifest manifest;
    private Rect2 maskRect;

    public WaterInfo(LandscapeViewInfo landscapeViewInfo) {
        this.landscapeViewInfo = landscapeViewInfo;
    }

    public final String formatRect(Rect2 r) {
        return r.getX() + ", " + r.getY() + ", " + r.getWidth() + ", " + r.getHeight();
    }

    public final LandscapeViewInfo getLandscapeViewInfo() {
        return this.landscapeViewInfo;
    }

    public final WaterManifest getManifest() {
        return this.manifest;
    }

    public final Rect2 getMaskRect() {
        return this.maskRect;
    }

    public final void invalidate() {
        this.landscapeViewInfo.invalidate();
    }

    /**
     * Fills the given rect, or a new one when it is null, with regex groups 1 to 4 as x, y, width
     * and height. Null text or text that does not match gives null, and a passed rect is then left
     * unchanged.
     */
    public final Rect2 parseRect(Rect2 rect, String text) {
        if (text == null) {
            return null;
        }
        Rect2 result = rect != null ? rect : new Rect2();
        MatchResult match = WaterInfoKt.RECT_REGEXP.matchEntire(text);
        if (match != null) {
            result.setX(Float.parseFloat(match.getGroupValues().get(1)));
            result.setY(Float.parseFloat(match.getGroupValues().get(2)));
            result.setWidth(Float.parseFloat(match.getGroupValues().get(3)));
            result.setHeight(Float.parseFloat(match.getGroupValues().get(4)));
            return result;
        }
        return null;
    }

    public final void readJson(kotlinx.serialization.json.JsonObject node) {
        // A missing or malformed value clears the mask to null, because parseRect returns null for
        // it.
        setMaskRect(parseRect(null, JsonValues.getString(node, "maskRect")));
    }

    public final void setManifest(WaterManifest waterManifest) {
        this.manifest = waterManifest;
    }

    public final void setMaskRect(Rect2 r) {
        this.maskRect = r;
        // Invalidation reaches the owning LandscapeViewInfo, so a mask change takes effect through
        // it.
        invalidate();
    }

    public final void writeJson(Map<String, kotlinx.serialization.json.JsonElement> map) {
        Rect2 rect2 = this.maskRect;
        // A null mask leaves the key out entirely rather than writing an empty value.
        if (rect2 != null) {
            JsonValues.putString(map, "maskRect", formatRect(rect2));
        }
    }
}
