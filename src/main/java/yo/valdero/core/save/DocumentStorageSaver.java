/*
 * Saves a landscape as a zip document in the My directory reached through DocumentFile, replacing
 * the document the photo was opened from when there is one. save writes the zip to a new temp
 * document and renames the current document aside with a timestamp suffix. It then renames the
 * temp document to the final name, points the photo data at it and deletes the renamed old
 * document. Each document and file comes from a lazy field, so it is created on first use and the
 * same object is returned afterwards, and the step order in save relies on that caching.
 */
package yo.valdero.core.save;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import yo.valdero.ui.FileUtils;
import yo.valdero.ui.ValdeRoLog;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;

import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.source.InputSource;
import yo.valdero.core.source.UriInputSource;
import yo.valdero.core.source.ZipEntryInputSource;

/**
 * Saver that works with DocumentFile.
 */
public final class DocumentStorageSaver extends LandscapeSaver {
    /**
     * Null when the photo data has a source URI. Otherwise it is the document in the My directory
     * that has the same name as the one at the photo data URI.
     */
    private final Lazy<DocumentFile> currentDocument;
    private final Lazy<File> backupFile;
    private final Lazy<DocumentFile> myDirectory;
    private final Lazy<DocumentFile> tempDocument;

    public DocumentStorageSaver(@NonNull PhotoData photoData) {
        super(photoData, "DocumentStorageSaver");

        currentDocument = LazyKt.lazy(new Function0<DocumentFile>() {
            public final DocumentFile invoke() {
                try {
                    if (photoData.hasSourceUri()) {
                        return null;
                    } else {
                        // The photo data URI is opened only to read its name. The lookup below may
                        // return null if no document in the My directory has that name.
                        DocumentFile file = DocumentFile.fromSingleUri(DocumentStorageSaver.this.getContext(), photoData.getUri());
                        if (file == null) {
                            throw new IOException("Failed to open document");
                        }

                        Intrinsics.checkNotNullExpressionValue(file, "DocumentFile.fromSingleU\u2026Failed to open document\")");
                        String name = file.getName();
                        if (name == null) {
                            throw new IOException("Failed get document name");
                        }

                        Intrinsics.checkNotNullExpressionValue(name, "file.name ?: throw IOExc\u2026ailed get document name\")");
                        DocumentFile fileByName = myDirectoryOf(DocumentStorageSaver.this).findFile(name);
                        return fileByName;
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }
        });

        // Copies the bytes at the photo data URI into a local file, deleting any earlier file at
        // that path first. openPhotoSource then reads photo.jpg from this copy as a zip.
        backupFile = LazyKt.lazy(new Function0<File>() {
            public final File invoke() {
                try {
                    File backupFile = DocumentStorageSaver.this.getStorageHelper().getLandscapeFile(photoData.landscapeInfo, 5);
                    Intrinsics.checkNotNullExpressionValue(backupFile, "photoLandscapeHelper.get\u2026AGE_LANDSCAPE_TEMP_FILES)");
                    File parentFile = backupFile.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }

                    backupFile.delete();
                    FileOutputStream fileOutput = new FileOutputStream(backupFile);
                    Uri uri = photoData.getUri();
                    ParcelFileDescriptor pfd = DocumentStorageSaver.this.getContext().getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd == null) {
                        throw new IOException("Failed to open FD");
                    }

                    FileInputStream input = new FileInputStream(pfd.getFileDescriptor());
                    ValdeRoLog.info("DocumentStorageSaver", "backupPreviousDocument: to %s", backupFile.getAbsolutePath());
                    FileUtils.copyStream(input, fileOutput);
                    input.close();
                    fileOutput.close();
                    return backupFile;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }
        });

        myDirectory = LazyKt.lazy(MyDirectoryProvider.INSTANCE);

        tempDocument = LazyKt.lazy(new Function0<DocumentFile>() {
            public final DocumentFile invoke() {
                try {
                    String fileName = PhotoLandscapeHelper.buildFileName(DocumentStorageSaver.this.getLandscapeInfo());
                    // The name is buildFileName's result plus a dot and the current time in
                    // milliseconds, so each save gets its own temp name.
                    String fileNameTemp = fileName + "." + System.currentTimeMillis();
                    DocumentFile existingTempFile = DocumentStorageSaver.myDirectoryOf(DocumentStorageSaver.this).findFile(fileNameTemp);
                    if (existingTempFile != null) {
                        existingTempFile.delete();
                    }
                    // Created in the My directory; a null result becomes an IOException.
                    DocumentFile file = DocumentStorageSaver.myDirectoryOf(DocumentStorageSaver.this).createFile("application/yowindow", fileNameTemp);
                    if (file == null) {
                        throw new IOException("Failed to create document " + fileName);
                    }
                    Intrinsics.checkNotNullExpressionValue(file, "myDir.createFile(Landsca\u2026eate document $fileName\")");
                    return file;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }
        });
    }

    /** Rethrows a checked exception from a lazy initializer without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static accessor through which the lazy initializers reach the cached My directory.
     */
    public static final DocumentFile myDirectoryOf(DocumentStorageSaver saver) {
        return saver.getMyDirectory();
    }

    @NonNull
    private final DocumentFile getMyDirectory() {
        return myDirectory.getValue();
    }

    @Nullable
    private final DocumentFile getCurrentDocument() {
        return currentDocument.getValue();
    }

    @NonNull
    private final File getBackupFile() {
        return backupFile.getValue();
    }

    @NonNull
    private final DocumentFile getTempDocument() {
        return tempDocument.getValue();
    }

    @NonNull
    private final InputSource openPhotoSource() throws IOException {
        InputSource inputSource;
        // With a source URI the photo is read from it directly. Otherwise it comes from the
        // photo.jpg entry of the local backup copy, and the first call performs that copy.
        if (getPhotoData().hasSourceUri()) {
            inputSource = new UriInputSource(getContext(), getPhotoData().sourceUri);
        } else {
            File backup = getBackupFile();

            String zipSourceEntryName = "photo.jpg";
            ZipFile zipFile = new ZipFile(backup.getAbsolutePath());
            ZipEntry entry = zipFile.getEntry(zipSourceEntryName);
            inputSource = new ZipEntryInputSource(entry, zipFile);
        }
        return inputSource;
    }

    /**
     * Renames the current document to its name plus a timestamp suffix, so the final name can go
     * to the temp document; the rename result is not checked. Returns null when there is no
     * current document, and Unit otherwise.
     */
    private final Unit renameCurrentDocument() {
        Unit result;
        DocumentFile current = getCurrentDocument();
        if (current != null) {
            String name = current.getName();
            if (name != null) {
                Intrinsics.checkNotNullExpressionValue(name, "it.name ?: return@let");
                name = name + "." + System.currentTimeMillis();
                ValdeRoLog.info("DocumentStorageSaver", "renameCurrentDocument: -> %s", name);
                current.renameTo(name);
            }
            result = Unit.INSTANCE;
        } else {
            result = null;
        }

        return result;
    }

    /**
     * If the built name is taken, this tries the manifest name plus _1, _2 and so on plus .yla
     * until findFile finds nothing. For example, with Name_1.yla taken the result is Name_2.yla. A
     * failed rename throws IllegalStateException, which save catches.
     */
    private final void renameTempDocumentToCurrent() {
        String fileName = PhotoLandscapeHelper.buildFileName(this.getLandscapeInfo());
        if (this.getMyDirectory().findFile(fileName) != null) {
            ValdeRoLog.warning(this.getLogTag(), "renameTempDocumentToCurrent: " + fileName + " file already exists");
            int number = 0;
            for (; this.getMyDirectory().findFile(fileName) != null; fileName = this.getLandscapeInfo().getManifest().getName() + "_" + number + ".yla") {
                ++number;
            }
        }

        if (!this.getTempDocument().renameTo(fileName)) {
            throw new IllegalStateException("Check failed.");
        } else {
            ValdeRoLog.warning(this.getLogTag(), "renameTempDocumentToCurrent: -> " + this.getTempDocument().getUri());
            // The photo data now points at this document, so a later save treats it as the current
            // document.
            this.getPhotoData().setUri(this.getTempDocument().getUri());
        }
    }

    @Override
    @Nullable
    public Object save() {
        ValdeRoLog.info("DocumentStorageSaver", "save");

        try {
            ValdeRoLog.info("DocumentStorageSaver", "save: writing to %s", this.getTempDocument().getUri());
            // getTempDocument creates the temp document on this first call.
            OutputStream os = this.getContext().getContentResolver().openOutputStream(this.getTempDocument().getUri());
            if (os == null) {
                throw new IOException("Failed to open OutputStream");
            } else {
                Intrinsics.checkNotNullExpressionValue(os, "context.contentResolver.\u2026ed to open OutputStream\")");
                // openPhotoSource runs before the renames below, so the backup copy is taken while
                // the photo data URI still names the original document.
                this.writeZip(os, this.openPhotoSource());
                os.flush();
                os.close();
                this.renameCurrentDocument();
                this.renameTempDocumentToCurrent();
                // This is the cached object from before the rename, so it deletes the old document
                // under its timestamped name, not the document just renamed into place.
                DocumentFile current = this.getCurrentDocument();
                if (current != null) {
                    ValdeRoLog.info("DocumentStorageSaver", "save: removing previous file");
                    current.delete();
                }

                this.deleteSourcePhoto();
                this.saved = true;
            }
        } catch (Exception e) {
            ValdeRoLog.info("DocumentStorageSaver", "save: error - " + e.getMessage());
            e.printStackTrace();
            RuntimeException error = new RuntimeException("Error saving landscape", e);
            if (!Flags.enabled) {
                Crashlytics.Companion crashlytics = Crashlytics.Companion;
                crashlytics.setString("photoData", this.getPhotoData().toString());
                crashlytics.recordException(error);
            }

            if (Flags.enabled) {
                throw new Error(error);
            }
        }

        return null;
    }
}
