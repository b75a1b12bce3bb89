package app.mask;

import android.content.Context;
import android.graphics.Bitmap;

import yo.lib.valdero.colorkill.ColorKill;
import yo.lib.valdero.colorkill.ColorKiller;

/**
 * Finds the sky on the device: every run of the photo's top row in the sky colour is flood filled
 * with the colour killer, so the sky connected to the top edge ends up in the mask.
 */
public class MaskGenerator {
    private static final int MASK_COLOR = 0xB4FFFF00;

    public MaskGenerator(Context context) {
    }

    public static boolean isAvailable() {
        return true;
    }

    public Bitmap createMask(Bitmap photo) {
        int w = photo.getWidth();
        Bitmap mask = Bitmap.createBitmap(w, photo.getHeight(), Bitmap.Config.ARGB_8888);
        mask.eraseColor(0);
        int skyColor = ColorKill.findSkyColor(photo);
        ColorKiller killer = new ColorKiller(MASK_COLOR);
        killer.setPhoto(photo);
        killer.setMask(mask);
        killer.setColor(skyColor);
        int[] row = new int[w];
        photo.getPixels(row, 0, w, 0, 0, w, 1);
        for (int x = 0; x < w; x++) {
            if (ColorKiller.isSameColor(row[x], skyColor) && mask.getPixel(x, 0) == 0) {
                killer.killColor(x, 0);
            }
        }
        killer.release();
        return mask;
    }
}
