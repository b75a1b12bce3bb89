package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import app.gl.PointF2;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.valdero.core.source.InputSource;
import yo.valdero.core.source.UriInputSource;
import yo.valdero.core.source.ZipUriInputSource;
import yo.valdero.ui.ValdeRoLog;

/**
 * Where photo landscapes (.yla zip files holding landscape.ywlj, photo.jpg and mask.png), their
 * thumbnails and temp files live, and how a landscape's photo and mask are read for editing.
 * Directory types: 1 the author's landscapes, 3 thumbnails, 4 imported landscapes, 5 temp files.
 */
public class PhotoLandscapeHelper {
    private static final String TAG = "PhotoLandscapeHelper";
    private static final String EXTENSION = ".yla";
    private static final String THUMBNAIL_SUFFIX = ".thumb_new2";

    private final Context context;
    private int quality;
    private PointF2 size;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    public interface ResultListener {
        void onResult(boolean success);
    }

    public File getDirectory(int type) {
        switch (type) {
            case 1:
                return new File(Environment.getExternalStorageDirectory(), "YoWindowWeather" + File.separator + "landscape");
            case 3:
                return new File(context.getCacheDir(), "landscape_thumbnails");
            case 4:
                return new File(Environment.getExternalStorageDirectory(), "YoWindowWeather" + File.separator + "imported");
            case 5:
                return new File(context.getCacheDir(), "landscape_temp");
        }
        throw new IllegalArgumentException("Unknown directory type " + type);
    }

    public String getDirectoryPath(int type) {
        return getDirectory(type).getAbsolutePath();
    }

    public String getThumbDirCacheDir() {
        return getDirectoryPath(3);
    }

    public static String buildFileName(LandscapeInfo landscapeInfo) {
        return landscapeInfo.getManifest().getName() + EXTENSION;
    }

    /**
     * The file the landscape is saved to in the directory of the given type, named after it.
     */
    public File getLandscapeFile(LandscapeInfo landscapeInfo, int type) {
        return new File(getDirectory(type), buildFileName(landscapeInfo));
    }

    /**
     * dir(3)/[last path segment of the landscape id].thumb_new2, e.g. my.yla.thumb_new2.
     */
    public File getThumbFile(LandscapeInfo landscapeInfo) {
        return new File(getDirectory(3), Uri.parse(landscapeInfo.getId()).getLastPathSegment() + THUMBNAIL_SUFFIX);
    }

    public File getStorageFile(String baseName, int type) {
        return new File(getDirectory(type), baseName + EXTENSION);
    }

    public boolean containsLandscape(PhotoData photoData, int type) {
        return getLandscapeFile(photoData.landscapeInfo, type).exists();
    }

    /**
     * The name itself when no landscape file has it yet in that directory, else name_1, name_2 ...
     */
    public String makeUniqueName(String name, int type) {
        String result = name;
        for (int i = 1; getStorageFile(result, type).exists(); i++) {
            result = name + "_" + i;
        }
        return result;
    }

    public File getAvailableFile(String name, int type) {
        return getStorageFile(makeUniqueName(name, type), type);
    }

    /**
     * Ids (file uris) of the landscape files in the directory; empty when it is missing.
     */
    public static List<String> listLandscapeIds(File directory) {
        List<String> ids = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(EXTENSION)) {
                    ids.add(LandscapeInfo.buildLocalLandscapeId(file));
                }
            }
        }
        return ids;
    }

    /**
     * Sets size, compressed size and CRC of a stored zip entry from the source's bytes.
     */
    public void writePhotoEntry(InputSource source, ZipEntry entry) throws IOException {
        InputStream in = source.openStream();
        CRC32 crc = new CRC32();
        long length = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc.update(buffer, 0, n);
                length += n;
            }
        } finally {
            IoUtils.closeSilently(in);
        }
        entry.setSize(length);
        entry.setCompressedSize(length);
        entry.setCrc(crc.getValue());
    }

    public void writePhotoData(OutputStream out, InputSource source) throws IOException {
        InputStream in = source.openStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Makes prepare() decode the photo to exactly this size.
     */
    public void setSize(PointF2 size) {
        this.size = size;
    }

    /**
     * A copy of the photo data holding the photo, decoded with a power-of-two sample size that
     * fits the screen (or the size given by setSize), and, for a saved landscape, its mask.
     */
    public PhotoData prepare(PhotoData source) throws IOException {
        PhotoData result = new PhotoData(source);
        InputSource photoSource = source.hasSourceUri()
                ? new UriInputSource(context, source.sourceUri)
                : new ZipUriInputSource(context, source.getUri(), "photo.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(photoSource, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Unable to read the photo");
        }
        int sampleSize;
        if (size != null) {
            sampleSize = sampleSizeFor(Math.max(bounds.outWidth / size.x, bounds.outHeight / size.y));
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
            sampleSize = sampleSizeFor((float) Math.max(bounds.outWidth, bounds.outHeight) / maxSize);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap photo = decode(photoSource, options);
        if (photo == null) {
            throw new IOException("Unable to decode the photo");
        }
        if (size != null && (photo.getWidth() != (int) size.x || photo.getHeight() != (int) size.y)) {
            Bitmap scaled = Bitmap.createScaledBitmap(photo, (int) size.x, (int) size.y, true);
            photo.recycle();
            photo = scaled;
        }
        ValdeRoLog.info(TAG, "prepare: %dx%d, sampleSize=%d", photo.getWidth(), photo.getHeight(), sampleSize);
        result.resultBitmap = photo;
        result.sampleSize = sampleSize;
        if (quality != 0) {
            result.quality = quality;
        }
        if (!source.hasSourceUri() && result.previewBitmap == null) {
            BitmapFactory.Options maskOptions = new BitmapFactory.Options();
            maskOptions.inMutable = true;
            Bitmap mask = decode(new ZipUriInputSource(context, source.getUri(), "mask.png"), maskOptions);
            if (mask != null && (mask.getWidth() != photo.getWidth() || mask.getHeight() != photo.getHeight())) {
                Bitmap scaled = Bitmap.createScaledBitmap(mask, photo.getWidth(), photo.getHeight(), false);
                mask.recycle();
                mask = scaled;
            }
            result.previewBitmap = mask;
        }
        return result;
    }

    /**
     * The bitmap shrunk by the sampling factor, e.g. 400x200 by 2 gives 200x100.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int sampling) {
        int w = Math.max(1, bitmap.getWidth() / sampling);
        int h = Math.max(1, bitmap.getHeight() / sampling);
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    /**
     * The smallest power of two at least the ratio, e.g. 3.2 gives 4; 1 for ratios up to 1.
     */
    public static int sampleSizeFor(float ratio) {
        int sampleSize = 1;
        while (sampleSize < ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decode(InputSource source, BitmapFactory.Options options) throws IOException {
        InputStream in = source.openStream();
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeSilently(in);
        }
    }
}
