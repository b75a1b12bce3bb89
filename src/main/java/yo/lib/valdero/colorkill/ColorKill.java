package yo.lib.valdero.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colour helpers of the sky eraser.
 */
public final class ColorKill {

    private ColorKill() {
    }

    /**
     * The mean colour of the photo's top tenth, where the sky usually is; opaque.
     */
    public static int findSkyColor(Bitmap photo) {
        int w = photo.getWidth();
        int h = Math.max(1, photo.getHeight() / 10);
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0;
        for (int p : pixels) {
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
        }
        int n = pixels.length;
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
