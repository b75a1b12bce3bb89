/*
 * Wraps one thumbnail build as a ThreadedTask: the constructor captures the inputs, and doRun
 * builds a fresh LandscapeThumbnailHelper and stores the file it returns.
 */
package app.landscape.local;

import android.net.Uri;

import java.io.File;

import rs.lib.mp.task.ThreadedTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class ThumbnailTask extends ThreadedTask {
    private final Uri uri;
    private final String thumbnailDir;
    private final int width;
    private final int height;
    private final LandscapeInfo landscapeInfo;
    /**
     * Null until doRun has finished, and also null when createThumbnail returned null, so callers
     * check it after completion.
     */
    private File thumbnailFile;

    public ThumbnailTask(Uri uri, String thumbnailDir, int expectedWidth, int expectedHeight, LandscapeInfo landscapeInfo) {
        super();
        this.uri = uri;
        this.thumbnailDir = thumbnailDir;
        this.width = expectedWidth;
        this.height = expectedHeight;
        this.landscapeInfo = landscapeInfo;
    }

    @Override
    public void doRun() {
        thumbnailFile = new LandscapeThumbnailHelper(thumbnailDir).createThumbnail(uri, landscapeInfo, width, height);
    }

    public final File getThumbnailFile() {
        return thumbnailFile;
    }
}
