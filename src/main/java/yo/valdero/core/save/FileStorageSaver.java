/*
 * Saves a landscape as a zip file on the plain file system. save writes the zip to a temp file and
 * moves the current landscape file aside to a .old copy. It then renames the temp file to the
 * target path and deletes the .old copy, and deletes the source photo when asked. currentFile,
 * oldFile and tempFile are lazy and fixed after first use, while the target path is asked of the
 * storage helper on every call.
 */
package yo.valdero.core.save;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import yo.valdero.ui.ValdeRoLog;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;

import yo.valdero.core.PhotoData;
import yo.valdero.core.source.InputSource;
import yo.valdero.core.source.UriInputSource;
import yo.valdero.core.source.ZipEntryInputSource;

/**
 * Saver that works with a real File (without DocumentFile).
 */
public final class FileStorageSaver extends LandscapeSaver {
    /**
     * Built from the landscape's local path; when there is none it is null, and so is oldFile.
     */
    private final Lazy<File> currentFile;
    private final Lazy<File> oldFile;
    private final Lazy<File> tempFile;

    public FileStorageSaver(@NonNull PhotoData photoData) {
        super(photoData, "FileStorageSaver");

        currentFile = LazyKt.lazy(new Function0<File>() {
            public final File invoke() {
                String path = FileStorageSaver.this.getLandscapeInfo().getLocalPath();
                return path != null ? new File(path) : null;
            }
        });
        oldFile = LazyKt.lazy(new Function0<File>() {
            public final File invoke() {
                File file = FileStorageSaver.currentFileOf(FileStorageSaver.this);
                return file == null ? null : new File(file.getAbsolutePath() + ".old");
            }
        });

        // Any leftover temp file is deleted when this field is first read; if that delete fails,
        // IllegalStateException is thrown.
        tempFile = LazyKt.lazy(new Function0<File>() {
            public final File invoke() {
                File temp = FileStorageSaver.this.getStorageHelper().getLandscapeFile(FileStorageSaver.this.getLandscapeInfo(), 5);
                Intrinsics.checkNotNullExpressionValue(temp, "photoLandscapeHelper.get\u2026AGE_LANDSCAPE_TEMP_FILES)");
                if (temp.exists()) {
                    ValdeRoLog.info("FileStorageSaver", "save: removing previous temp file");
                    if (!temp.delete()) {
                        throw new IllegalStateException("Check failed.");
                    }
                }

                return temp;
            }
        });
    }

    public static final File currentFileOf(FileStorageSaver saver) {
        return saver.getCurrentFile();
    }

    @NonNull
    private final File getTempFile() {
        return tempFile.getValue();
    }

    /**
     * Not cached, so each call asks the helper again with the current landscape info, including a
     * manifest name changed by save.
     */
    @NonNull
    private final File getTargetFile() {
        File file = getStorageHelper().getLandscapeFile(getLandscapeInfo(), 1);
        Intrinsics.checkNotNullExpressionValue(file, "photoLandscapeHelper.get\u2026TORAGE_AUTHOR_LANDSCAPES)");
        return file;
    }

    @Nullable
    private final File getCurrentFile() {
        return currentFile.getValue();
    }

    @Nullable
    private final File getOldFile() {
        return oldFile.getValue();
    }

    @NonNull
    private final InputSource openPhotoSource() throws IOException {
        InputSource inputSource;
        if (getPhotoData().hasSourceUri()) {
            Context context = getContext();
            Uri uri = getPhotoData().sourceUri;
            inputSource = new UriInputSource(context, uri);
        } else {
            // Without a source URI the photo comes from photo.jpg inside the current landscape
            // file, so a missing local path fails here.
            File file = getCurrentFile();
            if (file == null) {
                throw new IOException("Failed to open old file");
            }
            String zipSourceEntryName = "photo.jpg";
            ZipFile zipFile = new ZipFile(file.getAbsolutePath());
            ZipEntry entry = zipFile.getEntry(zipSourceEntryName);
            inputSource = new ZipEntryInputSource(entry, zipFile);
        }
        return inputSource;
    }

    /**
     * Returns true when there is no current file, and true after renaming it to the .old path.
     * Returns false if that rename fails, which makes save return null.
     */
    private final boolean backupCurrentFile() {
        File file = getCurrentFile();
        if (file != null) {
            File source = new File(file.getAbsolutePath());
            File dest = getOldFile();
            if (dest != null) {
                ValdeRoLog.warning("FileStorageSaver", "backupCurrentLandscapeFile: " + dest.getAbsolutePath());
                if (!source.renameTo(dest)) {
                    ValdeRoLog.info("FileStorageSaver", "save: Can't save old file: " + getTargetFile());
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private final void deleteExistingThumbnail() {
        File file = this.getCurrentFile();
        if (file != null) {
            // The thumbnail is the current file's name plus .thumb_new2 in helper directory 3. A
            // failed delete is only logged.
            File thumb = new File(this.getStorageHelper().getDirectory(3), file.getName() + ".thumb_new2");
            if (thumb.exists()) {
                ValdeRoLog.info("FileStorageSaver", "save: deleting thumb %s", thumb.getAbsolutePath());
                if (!thumb.delete()) {
                    ValdeRoLog.info("FileStorageSaver", "save: Can't delete existing thumbnail!");
                }
            }
        }
    }

    @Override
    @Nullable
    public Object save() {
        ValdeRoLog.info("FileStorageSaver", "save");

        try {
            File parentFile = this.getTargetFile().getParentFile();
            if (parentFile == null) {
                throw new IllegalStateException("Required value was null.");
            }

            parentFile.mkdirs();
            this.deleteExistingThumbnail();
            File tempParentFile = this.getTempFile().getParentFile();
            if (tempParentFile == null) {
                throw new IllegalStateException("Required value was null.");
            }

            tempParentFile.mkdirs();
            ValdeRoLog.info("FileStorageSaver", "save: writing to %s", this.getTempFile().getAbsolutePath());
            // The zip is written before backupCurrentFile because the photo may be read from the
            // current file, which is renamed next.
            this.writeZip(new FileOutputStream(this.getTempFile()), this.openPhotoSource());
            if (!this.backupCurrentFile()) {
                return null;
            }

            // On a name clash the manifest name is replaced with makeUniqueName's result before
            // getTargetFile is called again for the rename.
            if (this.getTargetFile().exists()) {
                ValdeRoLog.warning("FileStorageSaver", "save: file " + this.getTargetFile().getName() + " already exists");
                this.getLandscapeInfo().getManifest().setName(this.getStorageHelper().makeUniqueName(this.getLandscapeInfo().getManifest().getName(), 1));
            }

            ValdeRoLog.warning("FileStorageSaver", "save: renaming temp file to " + this.getTargetFile().getAbsolutePath());
            // If the move fails, the .old copy is left in place and save returns null.
            if (!this.getTempFile().renameTo(this.getTargetFile())) {
                ValdeRoLog.error("FileStorageSaver", "save: moving temp new file to gallery FAILED!");
                return null;
            }

            File old = this.getOldFile();
            if (old != null) {
                ValdeRoLog.info("FileStorageSaver", "save: removing previous file");
                old.delete();
            }

            this.deleteSourcePhoto();
            this.saved = true;
            // Success returns the target's absolute path. Every failure either returns null or,
            // with Flags.enabled, throws.
            return this.getTargetFile().getAbsolutePath();
        } catch (Exception e) {
            ValdeRoLog.info("FileStorageSaver", "save: error - %s", e.getMessage());
            e.printStackTrace();
            if (!Flags.enabled) {
                Crashlytics.Companion crashlytics = Crashlytics.Companion;
                crashlytics.setString("photoData", this.getPhotoData().toString());
                crashlytics.recordException(e);
            }

            if (Flags.enabled) {
                throw new Error(e);
            }
            return null;
        }
    }
}
