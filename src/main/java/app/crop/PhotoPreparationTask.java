/*
 * Runs on the task's worker thread. It decodes the photo at the uri twice, first for its size only
 * and then sampled down, and compresses the result to JPEG at quality 90 into photoBytes. On
 * failure the task ends through errorFinish and photoBytes stays null.
 */
package app.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.SystemContext;
import rs.lib.mp.RsError;
import rs.lib.mp.task.ThreadedTask;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.source.InputStreamHelper;

/**
 * Reads the photo at the uri shrunk by a power of two to at most maxSize pixels a side, and keeps
 * it as JPEG bytes, ready to be sent.
 */
public class PhotoPreparationTask extends ThreadedTask {
    private final Uri uri;
    private final int maxSize;
    private byte[] photoBytes;

    public PhotoPreparationTask(Uri uri, int maxSize) {
        this.uri = uri;
        this.maxSize = maxSize;
    }

    @Override
    public void doRun() {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. Each
            // decode opens its own stream, so the second one starts from the beginning.
            bounds.inJustDecodeBounds = true;
            decode(bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The ratio of the longer side to maxSize picks the sample size. For example, a 4000 ×
            // 3000 photo with maxSize 1000 passes 4.0.
            options.inSampleSize = PhotoLandscapeHelper.sampleSizeFor((float) Math.max(bounds.outWidth, bounds.outHeight) / maxSize);
            Bitmap photo = decode(options);
            if (photo == null) {
                errorFinish(new RsError("error", "Unable to decode " + uri));
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The bitmap's pixels are freed once compressed, and only the JPEG bytes are kept.
            photo.recycle();
            photoBytes = out.toByteArray();
        } catch (IOException e) {
            errorFinish(new RsError("error", e.getMessage()));
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = InputStreamHelper.openInputStream(SystemContext.requireInstance().getContext(), uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    public byte[] getPhotoBytes() {
        return photoBytes;
    }
}
