/*
 * Scans a document tree chosen by the user for .yla landscape files and moves them into the app's
 * landscape storage. importFromUri walks the tree breadth-first. It stops at the app's own
 * YoWindow directory, or at a folder named like it, once .yla files turn up in that folder's
 * "landscape" or MY subfolder. collectFiles gathers those files as ImportItems aimed at the MY
 * directory. Each item is then copied into its target directory, renamed if its name is already
 * taken, and its source is deleted. cancel sets a flag that is checked before each listed entry
 * and before each copy, and makes the import return an empty list.
 */
package yo.host.ui.landscape.actionmode2;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.storage.util.DocumentFileUtil;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Crashlytics;

import yo.valdero.ui.FileUtils;

import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;

/**
 * Find all Landscape files (*.yla) and copy them to user landscape directory
 */
public final class LandscapeDirImporter {
    /**
     * Context used to open the tree URI and, through its ContentResolver, the streams for each
     * copy.
     */
    private final Context context = SystemContext.companion.getInstance().getContext();
    /**
     * Set by cancel and read at the checkpoints in importFromUri. Nothing in this class sets it
     * back to false, so once it is set every later importFromUri call returns an empty list.
     */
    private boolean cancelled;

    public final void cancel() {
        DebugLog.logTagged("LandscapeDirImportHelper", "cancel");
        cancelled = true;
    }

    /**
     * Adds every .yla file in child directory dirName of file, targeted at the MY directory. Returns
     * true only if at least one was found; a missing directory gives false.
     */
    private final boolean collectFiles(DocumentFile file, String dirName, List<LandscapeDirImporter.ImportItem> list) {
        DocumentFile findFile = DocumentFileUtil.findDir(file, dirName);
        if (findFile != null) {
            List<DocumentFile> files = DocumentFileUtil.listFilesWithExtension(findFile, "yla");

            for (DocumentFile f : files) {
                list.add(new LandscapeDirImporter.ImportItem(f, LandscapeStorage.DirType.MY.dirName));
            }

            // Tells whether this one directory added files, not whether the shared list is
            // non-empty; the caller uses the value to decide whether to stop scanning.
            return !files.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Returns only the items whose copy succeeded, and their source files have already been
     * deleted. Returns an empty list when cancelled, when the tree URI cannot be opened, or when
     * the YoWindow directory cannot be ensured.
     */
    public final List<LandscapeDirImporter.ImportItem> importFromUri(Uri uri) {
        List<LandscapeDirImporter.ImportItem> importDataList;

        if (this.cancelled) {
            importDataList = CollectionsKt.emptyList();
        } else {
            this.cancelled = false;
            HostManager host = HostManager.getInstance();
            LandscapeStorage storage = host.getModel().getLandscapeManager();
            ArrayList<LandscapeDirImporter.ImportItem> importDataList2 = new ArrayList<>();
            DocumentFile treeDoc = DocumentFile.fromTreeUri(this.context, uri);
            if (treeDoc != null) {
                // Used as a FIFO queue: pop takes from the head and addLast appends to the tail.
                // This gives breadth-first order, so shallower folders are examined first.
                Deque<DocumentFile> dirsQueue = new LinkedList<>();
                dirsQueue.add(treeDoc);

                // cache the YoWindow user files dir
                DocumentFile yowindowUserFilesDir = storage.ensureDirectory(LandscapeStorage.DirType.YOWINDOW);
                // Without the app's own directory there is nothing to compare folders against, so
                // the scan is skipped entirely.
                if (yowindowUserFilesDir == null) {
                    importDataList = CollectionsKt.emptyList();
                } else {

                    // Scanning ends once landscape files are found in a YoWindow directory
                    boolean doneScanning = false;
                    int dirsVisited = 0;

                    // break only leaves the loop over one directory's entries; doneScanning is
                    // what ends this outer loop, even if directories remain queued.
                    while (!dirsQueue.isEmpty() && !doneScanning) {
                        ++dirsVisited;

                        DocumentFile curDir = dirsQueue.pop();
                        for (DocumentFile file : curDir.listFiles()) {

                            // Abort all work if task is canceled
                            if (this.cancelled) {
                                return CollectionsKt.emptyList();
                            }

                            if (!file.isFile()) {
                                // The match is by URI, so the app's own directory is recognised
                                // whatever its name. Only its "landscape" subfolder is searched,
                                // not MY.
                                if (Intrinsics.areEqual(yowindowUserFilesDir.getUri(), file.getUri())) {
                                    doneScanning = collectFiles(file, "landscape", importDataList2);
                                    if (doneScanning) {
                                        break;
                                    }
                                } else {
                                    // Folders named like the YoWindow directory or
                                    // "YoWindowWeather" are searched in place and never queued, so
                                    // their other subfolders are not visited.
                                    if (!Intrinsics.areEqual(file.getName(), LandscapeStorage.DirType.YOWINDOW.dirName)
                                            && !Intrinsics.areEqual(file.getName(), "YoWindowWeather")) {
                                        dirsQueue.addLast(file);
                                    } else {
                                        DebugLog.logFormattedTagged("LandscapeDirImportHelper",
                                                "importLandscapesFromUri: found yowindow dir %s", file.getUri());
                                        // The non-short-circuit | makes sure both subfolders are
                                        // collected even when "landscape" already yields files;
                                        // with || the MY folder would be skipped.
                                        doneScanning = collectFiles(file, "landscape", importDataList2)
                                                | collectFiles(file, LandscapeStorage.DirType.MY.dirName, importDataList2);
                                        if (doneScanning) {
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // dirsVisited counts directories taken from the queue, not entries listed.
                    DebugLog.logFormat("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", dirsVisited);

                    int length = importDataList2.size();
                    DebugLog.logFormattedTagged("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", length);

                    ArrayList<LandscapeDirImporter.ImportItem> outList = new ArrayList<>();

                    // Copy each found file into its target directory, then delete the source
                    for (int index = 0; index < length; ++index) {
                        if (this.cancelled) {
                            return CollectionsKt.emptyList();
                        }

                        LandscapeDirImporter.ImportItem importItem = importDataList2.get(index);
                        // Every item from collectFiles targets MY, so this resolves to the MY
                        // directory type.
                        LandscapeStorage.DirType targetDirType = LandscapeStorage.Companion.fromValue(importItem.targetDir);
                        DocumentFile targetDir = storage.ensureDirectory(targetDirType);
                        if (targetDir == null) {
                            // A missing target directory stops the whole copy loop; items copied
                            // before that point are still returned.
                            break;
                        }

                        // File name collision: append a timestamp
                        String filename = importItem.file.getName();
                        if (DocumentFileUtil.findFileIgnoreCase(targetDir, filename) != null) {
                            // Every ".yla" in the name is removed before the suffix is added, so a
                            // clash on "beach.yla" produces "beach_<millis>.yla".
                            filename = ((filename != null ? StringsKt.replace(filename, ".yla", "", false) : null) + "_" + System.currentTimeMillis()) + ".yla";
                        }

                        DebugLog.logFormat("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importItem.file.getUri());
                        if (filename == null) {
                            Crashlytics.recordException(new RuntimeException("Importing landscape error: fileName null"));
                            continue;
                        }

                        DocumentFile targetFile = targetDir.createFile("application/yowindow", filename);
                        if (targetFile == null) {
                            Crashlytics.recordException(new RuntimeException("Importing landscape error: file null"));
                            continue;
                        }

                        try {
                            OutputStream outputStream = this.context.getContentResolver().openOutputStream(targetFile.getUri(), "w");
                            FileUtils.copyStream(this.context.getContentResolver().openInputStream(importItem.file.getUri()), outputStream);
                            IoUtils.closeSilently(outputStream);
                            outList.add(importItem);
                            // The source is deleted only after the copy finished without an
                            // IOException, which turns the copy into a move; the result of the
                            // delete is not checked.
                            importItem.file.delete();
                        }
                        catch (IOException e) {
                            // After a failed copy the item is left out of the result, and its
                            // source file is not deleted.
                            DebugLog.logSevereWithException("importLandscapesFromUri", e);
                        }
                    }

                    importDataList = outList;
                    length = outList.size();
                    DebugLog.logFormat("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", length);
                }
            } else {
                importDataList = CollectionsKt.emptyList();
            }
        }

        return importDataList;
    }

    /**
     * Pairs a source document found in the scan with the name of the storage directory it should
     * be copied to.
     */
    public static final class ImportItem {
        public final DocumentFile file;
        public final String targetDir;

        public ImportItem(DocumentFile file, String targetDir) {
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
