/*
 * Deletes a landscape's local files in the background. The landscape id is reduced to a short id,
 * the short id gives the local directory, and that directory is deleted recursively. A failed
 * delete does not throw. Instead, the directory path and an exception are recorded with the crash
 * reporter, and the finish step does nothing further.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import storage.res.landscape.remote.paths.ShortIdCodec;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.support.BackgroundTask;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends BackgroundTask<Object> {

    private final String myLandscapeId;

    public RemoveLandscapeFilesTask(String landscapeId) {
        myLandscapeId = landscapeId;
    }

    @Override
    protected void doRun() {
        String shortId = PhotoLandscape.parseShortId(myLandscapeId);
        File downloadDir = new File(ShortIdCodec.getLocalDirPath(shortId));
        if (!FileUtils.deleteRecursive(downloadDir)) {
            Crashlytics.setString("downloadDir", downloadDir.getAbsolutePath());
            Crashlytics.recordException(new IllegalStateException("landscape delete failed"));
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {

    }
}
