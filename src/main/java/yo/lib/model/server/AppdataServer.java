/*
 * Holds the names and path rules for appdata resources on the server and in local storage. Its
 * helpers build paths by plain string concatenation and do not validate the parts.
 */
package yo.lib.model.server;

import app.common.landscape.paths.LandscapePaths;

public final class AppdataServer {
    public static final AppdataServer INSTANCE = new AppdataServer();

    public static final String SERVER_URL = "http://appdata.skyview.example";
    public static final String FLAG_256_PATH = "flag/256";
    public static final String LANDSCAPE_ROOT_URL = "http://appdata.skyview.example/landscape";
    public static final String LOCAL_DIR_NAME = "appdata";
    public static final String LOCAL_LANDSCAPE_ROOT_PATH = "appdata/landscape";

    public static final String WATER_DIR = "water";
    public static final String WATER_NORMAL_NAME = "normal";
    public static final String WATER_ANIMATION_NAME = "anim";
    public static final String WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack";

    private AppdataServer() {
    }

    /**
     * Path of a landscape resource relative to the appdata server
     */
    public static final String buildRelativePathForLandscapeResource(String resourcePath) {
        // For "x/y.png" this gives "landscape/x/y.png"; nothing is trimmed, so a leading slash in
        // the input produces a double slash.
        return "landscape/" + resourcePath;
    }

    /**
     * Joins directory, file name and content version, so ("water", "normal", 3) gives
     * "water/normal_3" and each version of a file gets a distinct local name.
     */
    public static final String formatLocalPath(String dir, String fileName, int contentVersion) {
        return dir + "/" + fileName + "_" + contentVersion;
    }

    /**
     * Delegates entirely to LandscapePaths.resolve.
     */
    public static final String resolveNativeLandscapePath(String landscapeId) {
        return LandscapePaths.resolve(landscapeId);
    }
}
