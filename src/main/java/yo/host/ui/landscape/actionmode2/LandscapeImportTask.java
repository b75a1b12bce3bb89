/*
 * Background task that copies one landscape file, given by a content URI, into app storage and
 * exposes the new location through getResultUri. doRun calls performImport on the worker thread.
 * The outcome is then posted through the thread controller to onLoadFinish on success or to
 * errorFinish on error. When DebugLog.useDocumentStorage is set the file goes into the IMPORTED
 * document directory; otherwise it goes into a file supplied by PhotoLandscapeHelper. Any URI
 * scheme other than "content" ends with an error.
 */
package yo.host.ui.landscape.actionmode2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.BackgroundTask;

import yo.valdero.ui.FileUtils;

import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.cardimage.LandscapeFileInfoReader;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LandscapeImportTask extends BackgroundTask<Object> {
    public static final LandscapeImportTask.Companion Companion = new LandscapeImportTask.Companion();
    private final Context context;
    /**
     * Stays null until an import succeeds. It is set before loadFinished(null), so it is ready by
     * the time done() runs.
     */
    private Uri resultUri;
    private final Uri sourceUri;

    public LandscapeImportTask(Uri mySourceUri) {
        super();
        this.sourceUri = mySourceUri;
        this.context = SystemContext.companion.getInstance().getContext();
        // The task name carries the source URI, which identifies the task in logs.
        this.setName("LandscapeImportTask, url=" + mySourceUri);
    }

    private final void performImport() {
        String scheme = this.sourceUri.getScheme();
        // Only "content" URIs are imported; a "file" URI, for example, goes straight to the
        // unknown-scheme error.
        if (Intrinsics.areEqual("content", scheme)) {
            try {
                InputStream stream = this.context.getContentResolver().openInputStream(this.sourceUri);
                if (stream == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(this.context);
                LandscapeFileInfoReader.LandscapeFileInfo fileInfo = LandscapeFileInfoReader.INSTANCE.getInfo(this.context, this.sourceUri);
                String baseName;
                // The base name comes from the display name, so "alps.yla" gives "alps". A missing
                // name, or a name that does not end in ".yla", gives "land_<millis>" instead.
                if (fileInfo != null && !TextUtils.isEmpty(fileInfo.getDisplayName()) && StringsKt.endsWith(fileInfo.getDisplayName(), ".yla", false)) {
                    baseName = StringsKt.replace(fileInfo.getDisplayName(), ".yla", "", false);
                } else {
                    baseName = "land_" + System.currentTimeMillis();
                }
                if (DebugLog.useDocumentStorage) {
                    HostManager host = HostManager.getInstance();
                    DocumentFile importedDir = host.getModel().getLandscapeManager().ensureDirectory(LandscapeStorage.DirType.IMPORTED);
                    if (importedDir == null) {
                        throw new IOException("Unable to open imported directory");
                    }
                    String fileName = baseName + ".yla";
                    // Append a timestamp when the name is already taken
                    DocumentFile targetFile = importedDir.createFile("application/yowindow",
                            importedDir.findFile(fileName) != null ? baseName + "_" + System.currentTimeMillis() + ".yla" : fileName);
                    if (targetFile == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // After a successful copy the result is the document URI of the new file.
                    FileUtils.copyStream(stream, this.context.getContentResolver().openOutputStream(targetFile.getUri(), "w"));
                    this.resultUri = targetFile.getUri();
                } else {
                    File file = photoLandscapeHelper.getStorageFile(baseName, 4);
                    file.mkdirs();
                    // saveToFile writes the stream into the parent directory under the file's
                    // name. A false result is reported as an error that includes the source path,
                    // and resultUri stays null.
                    boolean ok = FileUtils.saveToFile(stream, file.getParentFile(), file.getName());
                    DebugLog.logTagged("LandscapeImportTask", "performImport: ok=" + ok + ", path=" + file.getAbsolutePath());
                    if (!ok) {
                        String message = "Problem saving file path=" + this.sourceUri.getPath();
                        loadFinished(new RsError("error", message));
                        return;
                    }
                    this.resultUri = Uri.parse("file://" + file.getAbsolutePath());
                }
            } catch (IOException e) {
                // Covers a missing IMPORTED directory as well as stream failures; the title is the
                // translated "Error" and the exception message is passed as the detail.
                loadFinished(new RsError("error", LocaleStrings.translate("Error"), e.getMessage()));
                return;
            } catch (SecurityException e) {
                String message = "Permission denied\nurl=" + this.sourceUri;
                loadFinished(new RsError("error", message));
                return;
            }
            loadFinished(null);
            return;
        }
        loadFinished(new RsError("error", "Unknown uri scheme " + scheme));
    }

    /**
     * Posts the outcome to the task's thread controller, so completion happens on that thread
     * rather than on the worker. Success goes through onLoadFinish; errors go directly to
     * errorFinish.
     */
    private final void loadFinished(RsError error) {
        if (error == null) {
            getThreadController().post(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    onLoadFinish(null);
                    return Unit.INSTANCE;
                }
            });
        } else {
            getThreadController().post(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    errorFinish(error);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    private final void onLoadFinish(RsError e) {
        // Only the success path reaches this method, so only a successful import decrements the
        // global pending count. The decrement happens before the cancellation check, so it also
        // applies to a cancelled task.
        DebugLog.pendingLoadCount += -1L;
        if (isCancelled()) {
            return;
        }
        if (e != null) {
            errorFinish(e);
            return;
        }
        done();
    }

    public final Uri getResultUri() {
        return this.resultUri;
    }

    @Override
    protected void doRun() {
        performImport();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
