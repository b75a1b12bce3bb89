/*
 * Static accessors for wallpaper preferences kept in the "wallpaper" object of the shared options
 * JSON, including the nested "shift", "sound" and "parallax" objects. Getters resolve the object
 * without creating it and fall back to per-key defaults. Setters resolve it with creation enabled,
 * write one key and then invalidate the write options.
 */
package yo.wallpaper.model.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import app.host.DisplayDensity;
import yo.host.HostManager;
import yo.lib.model.repository.Options;

public class WallpaperSettings {
    /**
     * When resolveMissingAsEmpty is true, the "wallpaper" object is created if absent and the
     * write options are invalidated. Getters pass false so a read never adds structure to the
     * options.
     */
    private static JSONObject getWallpaperJson(boolean resolveMissingAsEmpty) {
        Options options = Options.geti(resolveMissingAsEmpty);
        JSONObject activationJson = options.getJson();
        JSONObject json = JsonUtil.getObjectOrCreate(activationJson, "wallpaper", resolveMissingAsEmpty);
        if(resolveMissingAsEmpty) {
            Options.getWrite().invalidate();
        }
        return json;
    }

    public static String getSelectedLandscapeId() {
        JSONObject json = getWallpaperJson(false);
        return JsonUtil.getStringOr(json, "selectedLandscapeId", null);
    }

    private static JSONObject getShiftJson(boolean force) {
        return JsonUtil.getObjectOrCreate(getWallpaperJson(force), "shift", force);
    }

    /**
     * A result of -1 means no pixel shift is stored. The view controllers then derive a shift from
     * display density instead.
     */
    public static int getShiftPx() {
        JSONObject json = getShiftJson(false);
        return JsonUtil.getIntOr(json, "px", -1);
    }

    private static JSONObject getSoundJson(boolean force) {
        return JsonUtil.getObjectOrCreate(getWallpaperJson(force), "sound", force);
    }

    /**
     * Handles a sound object that has "enabled" but no "volume". Enabled maps to a volume of 0.1
     * and disabled maps to 0. Once a volume is written it takes precedence over "enabled".
     */
    public static float getSoundVolume() {
        JSONObject json = getSoundJson(false);
        if(json != null && json.has("enabled") && !json.has("volume")) {
            if (JsonUtil.getBooleanOr(json, "enabled", false)) {
                return 0.1f;
            }
            return 0f;
        }
        return JsonUtil.getFloat(json, "volume", 0f);
    }

    public static boolean isCentered() {
        JSONObject json = getWallpaperJson(false);
        return JsonUtil.getBooleanOr(json, "centered", false);
    }

    public static boolean isDarkGlass() {
        JSONObject json = getWallpaperJson(false);
        return JsonUtil.getBooleanOr(json, "darkGlass", false);
    }

    public static boolean isDarkStatusBarBackground() {
        JSONObject json = getWallpaperJson(false);
        // Unlike the other flags, this one defaults to true when unset, so the top cover shows
        // unless the user turns it off.
        return JsonUtil.getBooleanOr(json, "darkStatusBarBackground", true);
    }

    public static boolean isDynamic() {
        JSONObject json = getWallpaperJson(false);
        // Also defaults to true when unset.
        return JsonUtil.getBooleanOr(json, "dynamic", true);
    }

    public static boolean isParallaxEnabled() {
        JSONObject json = getWallpaperJson(false);
        // Parallax is a nested object, read without being created. When it is absent, the default
        // false is used.
        JSONObject parallaxJson = JsonUtil.getObject(json, "parallax");
        return JsonUtil.getBooleanOr(parallaxJson, "enabled", false);
    }

    public static boolean isShiftEnabled() {
        // The default depends on the host. Shift defaults on when the display uses a custom
        // density or the "wallpaper_full_screen_default" flag is off. Example: flag on with normal
        // density gives a default of false, so shift stays off until explicitly enabled.
        boolean fullScreen = HostManager.getInstance().getStateManager().isFlagEnabled("wallpaper_full_screen_default");
        boolean def = false;
        if (DisplayDensity.getInstance().isCustomDensity() || !fullScreen) {
            def = true;
        }
        JSONObject json = getShiftJson(false);
        return JsonUtil.getBooleanOr(json, "enabled", def);
    }

    /**
     * Each setter follows the same order: resolve the object with creation, write the key, then
     * invalidate write options so the change is persisted.
     */
    public static void setCentered(boolean centered) {
        JSONObject json = getWallpaperJson(true);
        JsonUtil.putBoolean(json, "centered", centered);
        Options.getWrite().invalidate();
    }

    public static void setDarkGlass(boolean darkGlass) {
        JSONObject json = getWallpaperJson(true);
        JsonUtil.putBoolean(json, "darkGlass", darkGlass);
        Options.getWrite().invalidate();
    }

    public static void setDarkStatusBarBackground(boolean darkStatusBarBackground) {
        JSONObject json = getWallpaperJson(true);
        JsonUtil.putBoolean(json, "darkStatusBarBackground", darkStatusBarBackground);
        Options.getWrite().invalidate();
    }

    public static void setDynamic(boolean dynamic) {
        JSONObject json = getWallpaperJson(true);
        JsonUtil.putBoolean(json, "dynamic", dynamic);
        Options.getWrite().invalidate();
    }

    public static void setParallaxEnabled(boolean enabled) {
        JSONObject json = getWallpaperJson(true);
        JSONObject parallaxJson = JsonUtil.getObjectOrCreate(json, "parallax", true);
        JsonUtil.putBoolean(parallaxJson, "enabled", enabled);
        Options.getWrite().invalidate();
    }

    public static void setSelectedLandscapeId(String selectedLandscapeId) {
        JSONObject json = getWallpaperJson(true);
        JsonUtil.putString(json, "selectedLandscapeId", selectedLandscapeId);
        Options.getWrite().invalidate();
    }

    public static void setShiftEnabled(boolean shiftEnabled) {
        JSONObject json = getShiftJson(true);
        JsonUtil.putBoolean(json, "enabled", shiftEnabled);
        Options.getWrite().invalidate();
    }

    public static void setSoundVolume(float volume) {
        JSONObject json = getSoundJson(true);
        // The volume is stored as a double. It replaces the legacy "enabled" handling in
        // getSoundVolume from then on.
        JsonUtil.putDouble(json, "volume", volume);
        Options.getWrite().invalidate();
    }
}
