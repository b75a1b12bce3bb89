package shared.core.landscape.id;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Whether a text is a landscape id in one of the forms the app opens: a built-in landscape, one on
 * the landscape server, a local file or asset, or a content url.
 */
public final class IdValidator {
    private IdValidator() {
    }

    public static boolean isValid(String landscapeId) {
        if (landscapeId == null || landscapeId.isEmpty()) {
            return false;
        }
        return LandscapeInfo.Companion.isNative(landscapeId) || LandscapeInfo.isRemote(landscapeId)
                || LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId);
    }
}
