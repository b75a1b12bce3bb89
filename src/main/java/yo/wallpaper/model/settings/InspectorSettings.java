/*
 * Reads and writes the wallpaper inspector's visibility flag. The flag is kept in the
 * "wallpaper/inspector" object of the shared options JSON, and every write is followed by an
 * invalidate of the write options.
 */
package yo.wallpaper.model.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class InspectorSettings {
    /**
     * With force true, a missing object is created and the write options are invalidated. Reads
     * pass false so they never create it, and getBooleanOr supplies the default instead.
     */
    private static JSONObject getInspectorJson(boolean force) {
        JSONObject activationJson = Options.geti(force).getJson();
        JSONObject json = JsonUtil.getObjectOrCreate(activationJson, "wallpaper/inspector", force);
        if (force) Options.getWrite().invalidate();
        return json;
    }

    public static boolean isInspectorVisible() {
        JSONObject json = getInspectorJson(false);
        return JsonUtil.getBooleanOr(json, "visible", false);
    }

    public static void setInspectorVisible(boolean visible) {
        JSONObject json = getInspectorJson(true);
        JsonUtil.putBoolean(json, "visible", visible);
        Options.getWrite().invalidate();
    }
}
