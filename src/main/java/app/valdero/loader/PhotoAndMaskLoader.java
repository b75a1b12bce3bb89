/*
 * Builds a prepared PhotoData in the background and attaches a mask bitmap to it as previewBitmap.
 * The mask is restored from BitmapBackupManager when the source has neither bitmap but is flagged
 * mirrored; otherwise it is taken from the source's previewBitmap, which is detached before
 * PhotoLandscapeHelper.prepare runs. After prepare, the mask is either scaled by sampling or
 * attached as is. setSource, setMaskRequired and setSampling must be called before loading. The
 * delivered result is cached, so a restart delivers it again instead of reloading.
 */
package app.valdero.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import yo.valdero.ui.ValdeRoLog;
import app.gl.PointF2;
import yo.valdero.core.BitmapBackupManager;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

public class PhotoAndMaskLoader extends AsyncTaskLoader<PhotoData> {
    /**
     * When true, a load without a preview bitmap counts as a failure.
     */
    private boolean maskRequired;
    /**
     * Zero means the mask is attached unscaled.
     */
    private int sampling = 0;
    private PhotoData source;
    /**
     * Holds the IOException or OutOfMemoryError caught during the load.
     */
    private Throwable error;
    private PhotoData result;
    /**
     * Set on the first delivery even when the result is null, so a null result is also delivered
     * again rather than reloaded.
     */
    private boolean loaded;
    public PhotoAndMaskLoader(Context context) {
        super(context);
    }

    @Override
    public PhotoData loadInBackground() {
        PhotoData photoData = null;
        // The mirrored flag is what this log reports as hasBackup.
        ValdeRoLog.info("PhotoAndMaskLoader", "loadInBackground: hasBackup=%b", source.mirrored);
        boolean success = false;
        PhotoLandscapeHelper eraser = new PhotoLandscapeHelper(getContext());
        Bitmap mask = null;
        try {
            PhotoData sourceCopy = new PhotoData(source);
            // Both flags are cleared so a later run on this same source does not restore from
            // backup again.
            if (source.resultBitmap == null && source.previewBitmap == null && source.mirrored) {
                sourceCopy.mirrored = false;
                source.mirrored = false;
                ValdeRoLog.info("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ...");
                mask = BitmapBackupManager.getInstance(getContext().getApplicationContext()).restoreBitmap("mask");
                // Ends without setting error, so the caller only sees a null result.
                if (mask == null) {
                    ValdeRoLog.error("PhotoAndMaskLoader", "loadInBackground: problem restoring mask!!!");
                    return null;
                }
                PointF2 size = new PointF2();
                size.x = mask.getWidth();
                size.y = mask.getHeight();
                eraser.setSize(size);
                // The helper is sized to the restored mask so prepare works at the mask's
                // resolution.
                eraser.setQuality(6);
                ValdeRoLog.info("PhotoAndMaskLoader", "loadInBackground: restoring mask from backup ok");
            } else {
                mask = sourceCopy.previewBitmap;
                // the mask is detached while the photo is prepared and attached again afterwards
                source.previewBitmap = null;
                sourceCopy.previewBitmap = null;
                source.invalidate();
                sourceCopy.invalidate();
            }
            ValdeRoLog.warning("PhotoAndMaskLoader", "loadInBackground: invoking GC ...");
            // Requests a collection just before prepare, whose OutOfMemoryError the catch below
            // handles.
            Runtime.getRuntime().gc();
            ValdeRoLog.info("PhotoAndMaskLoader", "loadInBackground: loading photoData ...");
            photoData = eraser.prepare(sourceCopy);
            // Scaling needs a nonzero sampling, a result bitmap, a mask and a source uri;
            // otherwise the mask is attached unscaled when both bitmaps exist.
            if (sampling == 0 || photoData.resultBitmap == null || mask == null || !photoData.hasSourceUri()) {
                if (photoData.resultBitmap != null && mask != null) {
                    // Any preview that prepare produced is recycled before the mask replaces it.
                    if (photoData.previewBitmap != null) {
                        photoData.previewBitmap.recycle();
                    }
                    photoData.previewBitmap = mask;
                }
            } else {
                photoData.previewBitmap = eraser.scaleBitmap(mask, sampling);
                // The original mask is recycled once scaleBitmap has returned; only the scaled
                // bitmap stays attached.
                mask.recycle();
            }
            // Success needs a result bitmap, and a preview too when maskRequired is set; any other
            // outcome returns null.
            success = photoData != null && photoData.resultBitmap != null && (!maskRequired || photoData.previewBitmap != null);
        } catch (IOException | OutOfMemoryError e) {
            ValdeRoLog.error("PhotoAndMaskLoader", "loadInBackground: error %s", e.toString());
            error = e;
            e.printStackTrace();
            // The mask is recycled here because the load has failed.
            if (mask != null) {
                mask.recycle();
            }
        }
        ValdeRoLog.info("PhotoAndMaskLoader", "loadInBackground: success=%b", success);
        if (success) {
            return photoData;
        }
        return null;
    }

    public void setSource(PhotoData source) {
        // Because the loader works on its own copy, its field changes during loadInBackground do
        // not land on the caller's object.
        this.source = new PhotoData(source);
    }

    public void setMaskRequired(boolean maskRequired) {
        this.maskRequired = maskRequired;
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    @Override
    public void deliverResult(PhotoData data) {
        // Caches the delivered data for onStartLoading.
        result = data;
        loaded = true;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (loaded) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }
}
