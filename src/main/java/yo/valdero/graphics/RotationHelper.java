package yo.valdero.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Turns photos by their landscape view's rotation (a multiple of 90 degrees) and cuts the sky mask
 * out of them.
 */
public final class RotationHelper {

    private RotationHelper() {
    }

    /**
     * Adds the rotation to the matrix and shifts the result back into the positive quadrant, so a
     * w x h source lands at (0, 0) with its sides swapped for 90 and 270 degrees.
     */
    public static void applyRotation(Matrix matrix, int rotation, float width, float height) {
        if (rotation % 360 == 0) {
            return;
        }
        matrix.postRotate(rotation);
        if (rotation == 90) {
            matrix.postTranslate(height, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(width, height);
        } else if (rotation == 270) {
            matrix.postTranslate(0, width);
        }
    }

    public static void setupMatrix(Matrix matrix, int rotation, int width, int height) {
        matrix.reset();
        applyRotation(matrix, rotation, width, height);
    }

    /**
     * The largest scale at which a contentWidth x contentHeight picture fits in the box.
     */
    public static float computeFitScale(float boxWidth, float boxHeight, float contentWidth, float contentHeight) {
        return Math.min(boxWidth / contentWidth, boxHeight / contentHeight);
    }

    /**
     * The photo with the masked (sky) pixels made transparent, turned by the landscape's default
     * view rotation. The mask is stretched over the photo when their sizes differ.
     */
    public static Bitmap rotateBitmap(LandscapeInfo landscapeInfo, Bitmap photo, Bitmap mask) {
        int rotation = landscapeInfo.getManifest().getDefaultView().getRotation();
        int w = photo.getWidth();
        int h = photo.getHeight();
        boolean swap = rotation / 90 % 2 != 0;
        Bitmap result = Bitmap.createBitmap(swap ? h : w, swap ? w : h, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        applyRotation(matrix, rotation, w, h);
        canvas.concat(matrix);
        if (mask != null) {
            Matrix maskMatrix = new Matrix();
            maskMatrix.setScale((float) w / mask.getWidth(), (float) h / mask.getHeight());
            canvas.drawBitmap(mask, maskMatrix, null);
            Paint paint = new Paint();
            // SRC_OUT keeps the photo only where the mask left the canvas transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            canvas.drawBitmap(photo, 0, 0, paint);
        } else {
            canvas.drawBitmap(photo, 0, 0, null);
        }
        return result;
    }
}
