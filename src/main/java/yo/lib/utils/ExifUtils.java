package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ExifUtils {

    private ExifUtils() {
    }

    /**
     * The clockwise turn in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks
     * for; 0 when the image has none or it can't be read.
     */
    public static int getRotation(InputStream stream) {
        int orientation;
        try {
            orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }
}
