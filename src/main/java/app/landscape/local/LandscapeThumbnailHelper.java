/*
 * Makes a cached JPEG thumbnail for a landscape archive by decoding its "photo.jpg" and "mask.png"
 * entries, then drawing the photo with a tinted, semi-transparent mask on top. Each entry is
 * downsampled and EXIF-rotated as it is decoded. createThumbnail is the entry point: it stores the
 * Uri and target size in fields, returns the existing cache file if there is one, and otherwise
 * calls decodeSources to fill photoBitmap and maskBitmap. Content Uris are streamed with
 * ZipInputStream and decoded by decodeScaled, while other Uris are opened as a ZipFile and decoded
 * by decodeFromZip. Both decoders share the same sample-size rule built on powerOfTwoAtLeast and
 * the screen size.
 */
package app.landscape.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;
import app.core.SystemContext;
import app.bitmap.BitmapUtils;

import yo.valdero.graphics.RotationHelper;
import yo.valdero.ui.FileUtils;

import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;
import rs.lib.util.DisplayUtil;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.source.FileInputSource;
import yo.valdero.core.source.InputSource;
import yo.valdero.core.source.InputStreamHelper;
import yo.valdero.core.source.ZipUriInputSource;

public class LandscapeThumbnailHelper {
    private Context context;
    private String thumbnailDir;
    private int requestedWidth;
    private int requestedHeight;
    private Uri uri;
    /**
     * Shared by all instances; an alpha of 180 out of 255 lets the photo show through the mask
     * drawn over it in createThumbnail.
     */
    private static Paint dimPaint = new Paint();
    /**
     * The SRC_IN color filter replaces each pixel's color with the filter color and keeps the
     * pixel's alpha, so the mask keeps its shape but takes a single color.
     */
    private static Paint tintPaint;
    /**
     * Both bitmaps are filled by decodeSources and consumed and recycled by createThumbnail.
     * recycleBitmaps sets them back to null so the null checks hold on the next call.
     */
    private Bitmap photoBitmap;
    private Bitmap maskBitmap;
    /**
     * Supplies the thumbnail file for a LandscapeInfo; whether that file exists is the cache-hit
     * test.
     */
    private final PhotoLandscapeHelper cache;

    static {
        dimPaint.setAlpha(180);
        tintPaint = new Paint();
        tintPaint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
    }

    public LandscapeThumbnailHelper(String thumbnailDir) {
        this.context = SystemContext.requireInstance().getContext();
        this.thumbnailDir = thumbnailDir;
        this.cache = new PhotoLandscapeHelper(context);
    }

    /**
     * Reads uri, requestedWidth and requestedHeight, so createThumbnail must set them first. It
     * returns false only on IOException, after recycling both bitmaps. A missing entry still gives
     * true and leaves its bitmap null, which is why createThumbnail checks the bitmaps themselves.
     */
    private boolean decodeSources() {
        boolean isOnlineUri = uri.getScheme().equals("content");
        if (isOnlineUri) {
            ZipInputStream zi = null;
            try {
                InputStream i = InputStreamHelper.openInputStream(context, uri);
                if(i == null) {
                    return false;
                }
                zi = new ZipInputStream(i);
                while (true) {
                    ZipEntry ze = zi.getNextEntry();
                    if(ze == null) break;

                    String name = ze.getName();
                    switch (name) {
                        case "mask.png":
                            // A ZipUriInputSource is built for the entry name instead of reading
                            // from zi, because decodeScaled opens its source once per pass.
                            maskBitmap = decodeScaled(new ZipUriInputSource(context, uri, "mask.png"), requestedWidth, requestedHeight);
                            break;

                        case "photo.jpg":
                            // the photo is copied to a temp file first, so it can be reopened for each decoding pass
                            ZipUriInputSource inputSource = new ZipUriInputSource(context, uri, "photo.jpg");
                            // The hex form of the Uri's hash code becomes the temp file name
                            // prefix.
                            String hexString = Integer.toHexString(uri.hashCode());
                            File cacheFile = copyToTempFile(inputSource, hexString);
                            if (cacheFile != null) {
                                photoBitmap = decodeScaled(new FileInputSource(cacheFile), requestedWidth, requestedHeight);
                                cacheFile.delete();
                            }
                            break;
                    }

                    // Scanning stops as soon as both images are decoded, so any later entries are
                    // never read.
                    if(maskBitmap != null && photoBitmap != null) break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            }
            finally {
                IoUtils.closeSilently(zi);
            }

            return true;
        }

        ZipFile zf = null;
        try {
            String path = uri.toString().replace("file://", "");
            zf = new ZipFile(path);
            // Every entry is visited; the order does not matter because each name fills its own
            // field.
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
                ZipEntry ze = e.nextElement();
                String name = ze.getName();
                switch (name) {
                    case "mask.png":
                        maskBitmap = decodeFromZip(zf, ze, requestedWidth, requestedHeight);
                        break;

                    case "photo.jpg":
                        photoBitmap = decodeFromZip(zf, ze, requestedWidth, requestedHeight);
                        break;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            recycleBitmaps();
            return false;
        }
        finally {
            IoUtils.closeSilently(zf);
        }

        return true;
    }

    private void recycleBitmaps(){
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    /**
     * Makes three passes over the same entry: bounds only, a full decode at the chosen sample
     * size, then an EXIF rotation read. It returns null if the decode yields null and turns
     * OutOfMemoryError into IOException.
     */
    public static Bitmap decodeFromZip(ZipFile zf, ZipEntry ze, int thumbWidth, int thumbHeight) throws IOException {
        InputStream is = zf.getInputStream(ze);
        
        //search for the image size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        InputStream i = is;
        if(!is.markSupported()) {
            i = new BufferedInputStream(is);
        }
        // The 1 MB mark lets reset rewind as long as bounds decoding reads no more than that; past
        // it, resetOrReopen opens the entry again.
        i.mark(1024*1024);
        BitmapFactory.decodeStream(i, null, opts);

        int[] sizePx = DisplayUtil.getScreenSize(SystemContext.requireInstance().getContext());
        // The sample size is measured against the shorter screen side, not against the requested
        // thumbnail size.
        int minScreenSize = Math.min(sizePx[0], sizePx[1]);

        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;

        int srcMaxSize = Math.max(srcWidth, srcHeight);

        opts = new BitmapFactory.Options();
        // Example: a 4000x3000 source on a screen whose shorter side is 1080 gives 4000/1080 =
        // 3.7, floored to 3 and raised to the power of two 4, so it decodes at 1000x750. A source
        // no larger than the screen floors to 0, which gives 1.
        opts.inSampleSize = powerOfTwoAtLeast(
                (int)Math.round(Math.floor((float)srcMaxSize / minScreenSize)));
        Bitmap b1 = null;

        i = resetOrReopen(i, zf, ze);
        try {
            b1 = BitmapFactory.decodeStream(i, null, opts);
        } catch (OutOfMemoryError e) {
            throw new IOException("Unable decode image");
        }
        if (b1 == null)
            return null;

        i = resetOrReopen(i, zf, ze);
        int rotation = ExifUtils.getRotation(i);
        // for a quarter turn the thumbnail size is taken before rotating, so swap it
        if((rotation / 90) % 2 != 0) {
            int tempt = thumbWidth;
            thumbWidth = thumbHeight;
            thumbHeight = tempt;
        }
        // extractThumbnail scales and center-crops to exactly the given size.
        Bitmap b2 = ThumbnailUtils.extractThumbnail(b1, thumbWidth, thumbHeight);
        b1.recycle();
        
        CommonUtils.throwIfFalse(!b2.isRecycled(), "thumb is recycled!");
        if (b2.isRecycled()){
            DebugLog.assertFailure("thumb is recycled!");
            return null;
        }

        i = resetOrReopen(i, zf, ze);
        IoUtils.closeSilently(i);

        // Rotation comes last, so the swapped size turns back into the requested orientation.
        // Example: a 200x100 request with a 90 degree rotation extracts 100x200, which becomes
        // 200x100 after rotating.
        b1 = BitmapUtils.rotateBitmap2(b2, rotation);
        return b1;
    }

    // rewinds the stream to its mark, or opens the entry again if that fails
    private static InputStream resetOrReopen(InputStream i, ZipFile zf, ZipEntry ze) throws IOException {
        try {
            i.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(i);
            i = zf.getInputStream(ze);
        }
        return i;
    }

    /**
     * createTempFile already creates an empty file, so exists() is normally true: the file is
     * deleted here and recreated by FileOutputStream. deleteOnExit backs up the explicit delete in
     * decodeSources.
     */
    private File copyToTempFile(ZipUriInputSource zipUriInputSource, String fileNamePrefix) throws IOException {
        File file = File.createTempFile(fileNamePrefix, "_photo.tmp", context.getCacheDir());
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete temp file " + file.getAbsolutePath());
        }
        FileOutputStream fos = new FileOutputStream(file);
        InputStream is = zipUriInputSource.openStream();
        FileUtils.copyStream(is, fos);
        fos.close();
        is.close();
        file.deleteOnExit();
        return file;
    }

    /**
     * Returns the smallest power of two that is at least a, and 1 for values of zero or less.
     * Examples: 3 gives 4, 4 gives 4, 5 gives 8.
     */
    public static int powerOfTwoAtLeast(int a) {
        if (a > 0) {
            return (int)Math.pow(2, Math.ceil(Math.log(a)/Math.log(2)));
        }
        return 1;
    }

    /**
     * Returns null when either image could not be decoded. A cached file is returned as it is,
     * even if it was made for a different size.
     */
    public File createThumbnail(Uri uri, LandscapeInfo landscapeInfo, int thumbWidth, int thumbHeight) {
        this.requestedWidth = thumbWidth;
        this.requestedHeight = thumbHeight;
        this.uri = uri;
        File cacheFile = cache.getThumbFile(landscapeInfo);
        File cacheDirectory = cacheFile.getParentFile();
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }

        if (cacheFile.exists()) {
            return cacheFile;
        }

        decodeSources();

        if(maskBitmap == null || photoBitmap == null) {
            recycleBitmaps();
            return null;
        }

        // Canvas needs a mutable bitmap, so an immutable mask is copied as ARGB_8888 and the
        // original is recycled.
        if(!maskBitmap.isMutable()) {
            Bitmap b = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if(b == null) {
                recycleBitmaps();
                return null;
            }
            maskBitmap.recycle();
            maskBitmap = b;
        }

        Canvas c = new Canvas(maskBitmap);
        // Drawing the mask onto itself through tintPaint recolors it in place.
        c.drawBitmap(maskBitmap, 0, 0, tintPaint);

        // The result takes the photo's size, and the mask is drawn over it unscaled at the origin.
        Bitmap result = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(result);
        Matrix m = new Matrix();
        LandscapeViewManifest defaultView = landscapeInfo.getManifest().getDefaultView();
        // The manifest's default-view rotation goes into one matrix, so the photo and the mask
        // turn together.
        if(defaultView.getRotation() != 0) {
            RotationHelper.applyRotation(m, defaultView.getRotation(), photoBitmap.getWidth(), photoBitmap.getHeight());
        }
        c.save();
        c.concat(m);
        c.drawBitmap(photoBitmap, 0, 0, null);
        c.drawBitmap(maskBitmap, 0, 0, dimPaint);
        c.restore();
        // The source bitmaps are freed before encoding; result is owned here and recycled once it
        // is saved.
        recycleBitmaps();

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
            // JPEG carries no alpha, and quality 100 keeps compression at its lightest.
            result.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (IOException e) {
            DebugLog.logSevereTagged("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
        }
        result.recycle();

        return cacheFile;
    }

    /**
     * Works like decodeFromZip but reopens the source for each pass instead of rewinding one
     * stream. A RuntimeException while reading EXIF is recorded to Crashlytics and rethrown as
     * IOException.
     */
    public Bitmap decodeScaled(InputSource inputSource, int thumbWidth, int thumbHeight) throws IOException {
        //search for the image size
        InputStream i = inputSource.openStream();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        if(!i.markSupported()) {
            i = new BufferedInputStream(i);
        }
        i.mark(1024*1024);
        BitmapFactory.decodeStream(i, null, opts);
        IoUtils.closeSilently(i);

        int[] sizePx = DisplayUtil.getScreenSize(SystemContext.requireInstance().getContext());
        int minScreenSize = Math.min(sizePx[0], sizePx[1]);

        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;

        int srcMaxSize = Math.max(srcWidth, srcHeight);

        opts = new BitmapFactory.Options();
        opts.inSampleSize = powerOfTwoAtLeast((int)Math.round(Math.floor((float)srcMaxSize / minScreenSize)));
        Bitmap b1 = null;

        i = inputSource.openStream();
        try {
            b1 = BitmapFactory.decodeStream(i, null, opts);
            IoUtils.closeSilently(i);
        } catch (OutOfMemoryError e) {
            if(b1 != null) {
                b1.recycle();
            }
            throw new IOException("Unable decode image");
        }
        if (b1 == null)
            return null;

        i = inputSource.openStream();
        int rotation;
        try {
            rotation = ExifUtils.getRotation(i);
        } catch (RuntimeException e) {
            Crashlytics.recordException(e);
            throw new IOException("Error getting exif attributes", e);
        }
        // for a quarter turn the thumbnail size is taken before rotating, so swap it
        if((rotation / 90) % 2 != 0) {
            int tempt = thumbWidth;
            thumbWidth = thumbHeight;
            thumbHeight = tempt;
        }
        Bitmap b2 = ThumbnailUtils.extractThumbnail(b1, thumbWidth, thumbHeight);
        b1.recycle();

        CommonUtils.throwIfFalse(!b2.isRecycled(), "thumb is recycled!");
        if (b2.isRecycled()){
            DebugLog.assertFailure("thumb is recycled!");
            return null;
        }

        IoUtils.closeSilently(i);

        b1 = BitmapUtils.rotateBitmap2(b2, rotation);
        return b1;
    }
}
