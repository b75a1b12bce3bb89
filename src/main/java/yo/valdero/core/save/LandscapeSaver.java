/*
 * Base for landscape savers. It holds the photo data, the application context and lazily built
 * helpers, writes the landscape zip and optionally deletes the source photo. Subclasses implement
 * save: open a destination stream, call writeZip with a photo source, then call deleteSourcePhoto
 * and set saved on success. The zip written holds landscape.ywlj, photo.jpg and mask.png, in that
 * order.
 */
package yo.valdero.core.save;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import yo.valdero.ui.ValdeRoLog;

import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;

import app.core.SystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.source.InputSource;

public abstract class LandscapeSaver {
    private final String logTag;
    private final PhotoData photoData;
    private final Context context;
    private final Lazy<PhotoLandscapeHelper> storageHelper;
    /**
     * Taken from photoData on first use and cached, so a later change to photoData.landscapeInfo
     * is not seen.
     */
    private final Lazy<LandscapeInfo> landscapeInfo;
    private boolean deleteSource;
    /**
     * Set to true by the subclasses only after every save step has completed.
     */
    public boolean saved;

    public LandscapeSaver(@NonNull PhotoData photoData, String logTag) {
        Intrinsics.checkNotNullParameter(photoData, "photoData");
        Intrinsics.checkNotNullParameter(logTag, "logTag");
        this.photoData = photoData;
        this.logTag = logTag;
        context = SystemContext.getInstance().getContext();
        storageHelper = LazyKt.lazy(new Function0<PhotoLandscapeHelper>() {
            public final PhotoLandscapeHelper invoke() {
                return new PhotoLandscapeHelper(context);
            }
        });

        landscapeInfo = LazyKt.lazy(new Function0<LandscapeInfo>() {
            public final LandscapeInfo invoke() {
                return photoData.landscapeInfo;
            }
        });
    }

    public final PhotoData getPhotoData() {
        return photoData;
    }

    public final String getLogTag() {
        return logTag;
    }

    protected final Context getContext() {
        return context;
    }

    protected final PhotoLandscapeHelper getStorageHelper() {
        return storageHelper.getValue();
    }

    protected final LandscapeInfo getLandscapeInfo() {
        return landscapeInfo.getValue();
    }

    public final void setDeleteSource(boolean v) {
        deleteSource = v;
    }

    /** @return true if the source photo was deleted */
    protected final boolean deleteSourcePhoto() {
        if (!deleteSource) {
            return false;
        }
        Uri uri = photoData.sourceUri;
        Intrinsics.checkNotNullExpressionValue(uri, "photoData.sourcePhotoUri");
        String scheme = uri.getScheme();
        if (scheme == null) {
            scheme = "";
        }

        Intrinsics.checkNotNullExpressionValue(scheme, "uri.scheme ?: \"\"");

        boolean result = false;
        if (StringsKt.startsWith(scheme, "file", false)) {
            Uri fileUri = photoData.sourceUri;
            Intrinsics.checkNotNullExpressionValue(fileUri, "photoData.sourcePhotoUri");
            String path = fileUri.getPath();
            if (path == null) {
                path = "";
            }

            boolean deleted = new File(path).delete();
            result = deleted;
        } else if (StringsKt.startsWith(scheme, "content", false)) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver.delete(uri, null, null) > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Level 0 affects only deflated entries such as the manifest. photo.jpg and mask.png are
     * STORED, and ZipOutputStream accepts a STORED entry only if its size, compressed size and CRC
     * are set before putNextEntry.
     */
    protected final void writeZip(@NotNull OutputStream fileOutputStream, @NotNull InputSource photoBitmapStreamProvider) throws IOException {
        Intrinsics.checkNotNullParameter(fileOutputStream, "fileOutputStream");
        Intrinsics.checkNotNullParameter(photoBitmapStreamProvider, "photoBitmapStreamProvider");
        ValdeRoLog.info(logTag, "writeToZip");
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

        try {
            zipStream.setLevel(0);
            boolean isCompressed = false;
            zipStream.putNextEntry(new ZipEntry("landscape.ywlj"));
            getLandscapeInfo().getManifest().saveJson((OutputStream) zipStream);
            zipStream.flush();
            CRC32 crc = new CRC32();

            ZipEntry photoEntry = new ZipEntry("photo.jpg");
            photoEntry.setMethod(0);
            ValdeRoLog.info(logTag, "writeToZip: writing photo blob entry ...");
            // writePhotoEntry gets the entry before putNextEntry opens it, which is the point
            // where a STORED entry must already carry its size and CRC.
            getStorageHelper().writePhotoEntry(photoBitmapStreamProvider, photoEntry);
            zipStream.putNextEntry(photoEntry);
            getStorageHelper().writePhotoData(zipStream, photoBitmapStreamProvider);

            ZipEntry maskEntry = new ZipEntry("mask.png");
            maskEntry.setMethod(0);
            Bitmap mask = photoData.previewBitmap;
            // Without a preview bitmap, a fully transparent bitmap the size of the result photo is
            // written instead.
            if (mask == null) {
                mask = createEmptyBitmap();
            }

            mask.setHasAlpha(true);
            // The PNG is built in memory first because its length and CRC are needed before the
            // stored entry is opened.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            isCompressed = mask.compress(Bitmap.CompressFormat.PNG, 100, (OutputStream) bos);
            ValdeRoLog.info(logTag, "writeToZip: mask compressed=%b", isCompressed);
            bos.flush();
            CommonUtils.throwIfFalse(isCompressed, "Mask compressing FAILED");
            if (!isCompressed) {
                Crashlytics.Companion.recordException(new IllegalStateException("Failed to compress mask bitmap"));
                throw new IOException("Failed to compress mask bitmap");
            }

            // Only a bitmap created here is recycled; the preview bitmap stays with the photo
            // data.
            if (!Intrinsics.areEqual(mask, photoData.previewBitmap)) {
                mask.recycle();
            }

            maskEntry.setSize(bos.size());
            maskEntry.setCompressedSize(bos.size());
            byte[] blob = bos.toByteArray();
            crc.reset();
            crc.update(blob);
            maskEntry.setCrc(crc.getValue());
            zipStream.putNextEntry(maskEntry);
            ValdeRoLog.info(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", blob.length);
            zipStream.write(blob, 0, blob.length);
            zipStream.flush();
            zipStream.closeEntry();
        } finally {
            // The zip stream is closed even when writing fails, which also closes the wrapped
            // destination stream.
            IoUtils.closeSilently(zipStream);
        }

        ValdeRoLog.info(logTag, "writeToZip: finished");
    }

    @Nullable
    public abstract Object save();

    /**
     * Sized to the result bitmap and erased to colour 0, so every pixel is fully transparent.
     */
    @NonNull
    protected final Bitmap createEmptyBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap photo = photoData.resultBitmap;
        Intrinsics.checkNotNullExpressionValue(photo, "photoData.photo");
        Bitmap bitmap = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            throw new Error("Failed to allocate buffer");
        } else {
            bitmap.eraseColor(0);
            return bitmap;
        }
    }
}
