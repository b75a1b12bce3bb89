/*
 * Copies each landscape file from the old folder into the picked "my" document folder, deletes the
 * source, and records the move under the landscape id. On success it sets a preference, so
 * isMigrationRequired is false from then on. It runs as a threaded task, and the first failure
 * ends it with an error; files moved before that stay moved and recorded.
 */
package yo.host.storage;

import android.content.Context;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import rs.lib.mp.RsError;
import rs.lib.mp.task.ThreadedTask;
import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Moves the author's landscapes from the old folder on the shared storage (Android 10 and later
 * no longer let the app write there) into the storage folder the user picked, keeping for each
 * moved landscape id its new document.
 */
public class StorageMigrationTask extends ThreadedTask {
    /**
     * This preference is written only after every file has moved, so until then
     * isMigrationRequired keeps returning true while landscapes remain in the old folder.
     */
    private static final String PREF_MOVED = "landscape_moved_to_storage";
    private final Map<String, MigratedFile> migratedFiles = new HashMap<>();

    /**
     * On Android 10 and later, with a storage folder picked, when the move was not done yet and
     * the old folder holds landscapes.
     */
    public static boolean isMigrationRequired(Context context) {
        // API level 29 is Android 10; earlier versions never need the move.
        if (Build.VERSION.SDK_INT < 29 || GeneralOptions.getBooleanPref(PREF_MOVED, false)) {
            return false;
        }
        if (!HostManager.getInstance().getModel().getLandscapeManager().isStorageAvailable()) {
            return false;
        }
        return !PhotoLandscapeHelper.listLandscapeIds(new File(new PhotoLandscapeHelper(context).getDirectoryPath(1))).isEmpty();
    }

    @Override
    public void doRun() {
        Context context = SystemContext.requireInstance().getContext();
        DocumentFile directory = HostManager.getInstance().getModel().getLandscapeManager().ensureDirectory(LandscapeStorage.DirType.MY);
        // Without the target folder nothing is moved and the preference stays unset.
        if (directory == null) {
            errorFinish(new RsError("error", "Unable to open my directory"));
            return;
        }
        List<String> ids = PhotoLandscapeHelper.listLandscapeIds(new File(new PhotoLandscapeHelper(context).getDirectoryPath(1)));
        for (String id : ids) {
            File source = new File(id.substring("file://".length()));
            try {
                DocumentFile target = directory.createFile("application/yowindow", source.getName());
                // createFile can return null instead of throwing, so null is turned into an
                // IOException to share the error path below.
                if (target == null) {
                    throw new IOException("Failed to create " + source.getName());
                }
                InputStream in = new FileInputStream(source);
                OutputStream out = context.getContentResolver().openOutputStream(target.getUri());
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of file, and n bytes are written per pass, so a short
                    // final read is copied exactly.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams are closed in finally, even when the copy throws.
                    IoUtils.closeSilently(in);
                    IoUtils.closeSilently(out);
                }
                // The source is deleted only after its whole content was written to the target.
                source.delete();
                migratedFiles.put(id, new MigratedFile(source, target));
            } catch (IOException e) {
                DebugLog.logThrowable(e);
                // The task stops at the first failure; the landscapes after it stay in the old
                // folder for a later run.
                errorFinish(new RsError("error", e.getMessage()));
                return;
            }
        }
        GeneralOptions.setBooleanPref(PREF_MOVED, true);
    }

    /**
     * Returns the map itself, which doRun fills; read it after the task has finished.
     */
    public Map<String, MigratedFile> getMigratedFiles() {
        return migratedFiles;
    }

    public static class MigratedFile {
        public final File source;
        public final DocumentFile target;

        public MigratedFile(File source, DocumentFile target) {
            this.source = source;
            this.target = target;
        }
    }
}
