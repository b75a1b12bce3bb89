/*
 * Picks the load task for a landscape id from its form. A leading '#' is rejected, with the id
 * logged first. A path starting with '/' becomes a file URI for a photo landscape. An id with a
 * URI scheme is parsed as it is for a photo landscape. Anything else is treated as a registered
 * landscape class id.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import kotlin.text.StringsKt;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.support.FileUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public final class LandscapeLoadTaskFactory {
    public static final LandscapeLoadTaskFactory INSTANCE = new LandscapeLoadTaskFactory();

    private LandscapeLoadTaskFactory() {
    }

    public static final LandscapeLoadTask build(YoStage yostage, String landscapeId) {
        if (StringsKt.startsWith(landscapeId, "#", false)) {
            Crashlytics.Companion.setString("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        } else if (StringsKt.startsWith(landscapeId, "/", false)) {
            Uri landscapeUri = Uri.parse("file://" + landscapeId);
            return new PhotoLandscapeLoadTask(yostage, landscapeUri);
        } else if (FileUtils.hasScheme(landscapeId)) {
            Uri landscapeUri2 = Uri.parse(landscapeId);
            return new PhotoLandscapeLoadTask(yostage, landscapeUri2);
        } else {
            return new LandscapeClassLoadTask(yostage, landscapeId);
        }
    }
}
