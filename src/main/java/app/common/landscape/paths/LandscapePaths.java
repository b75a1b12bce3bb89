package app.common.landscape.paths;

/**
 * Paths of the built-in landscapes' files on the appdata server.
 */
public final class LandscapePaths {
    private LandscapePaths() {
    }

    /**
     * The directory of a built-in landscape, the last part of its id: "com.yowindow.village" gives
     * "village".
     */
    public static String resolve(String landscapeId) {
        return landscapeId.substring(landscapeId.lastIndexOf('.') + 1);
    }
}
