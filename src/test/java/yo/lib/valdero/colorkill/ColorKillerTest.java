/*
 * Builds small ARGB bitmaps in code and checks ColorKiller's fill from a tapped pixel into a mask,
 * along with ColorKill.findSkyColor. Marks are counted only by exact match with the opaque mask
 * colour.
 */
package yo.lib.valdero.colorkill;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorKillerTest {
    private static final int SKY = 0xff4080ff;
    private static final int SKY_NEAR = 0xff5088f0;
    private static final int GROUND = 0xff306020;
    /** The view's translucent mask colour; the killer marks in its opaque form. */
    private static final int VIEW_MASK_COLOR = 0xb4ffff00;
    private static final int MASK = 0xffffff00;

    /**
     * 8x8: sky in rows 0-3 (one pixel a bit lighter), ground below, and a sky-coloured pond at
     * (6, 6) that doesn't touch the sky.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                photo.setPixel(x, y, y < 4 ? SKY : GROUND);
            }
        }
        // This pixel differs slightly from SKY yet is expected to be marked, so the fill tolerates
        // near colours.
        photo.setPixel(3, 2, SKY_NEAR);
        // The pond matches SKY exactly but is surrounded by ground, so only a fill started inside
        // it marks it.
        photo.setPixel(6, 6, SKY);
        return photo;
    }

    private static Bitmap emptyMask() {
        Bitmap mask = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        mask.eraseColor(0);
        return mask;
    }

    private static int countMarked(Bitmap mask) {
        int n = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (mask.getPixel(x, y) == MASK) n++;
            }
        }
        return n;
    }

    @Test
    public void tapOnTheSkyMarksTheConnectedSkyOnly() {
        Bitmap photo = photo();
        Bitmap mask = emptyMask();
        ColorKiller killer = new ColorKiller(VIEW_MASK_COLOR);
        killer.setPhoto(photo);
        killer.setMask(mask);
        killer.setColor(photo.getPixel(1, 1));
        killer.killColor(1, 1);

        // 32 is rows 0-3 of eight pixels each, including the lighter pixel, with nothing below row
        // 3.
        assertEquals(32, countMarked(mask));
        assertEquals(MASK, mask.getPixel(3, 2));
        assertEquals(0, mask.getPixel(6, 6));
        assertEquals(0, mask.getPixel(1, 5));
    }

    @Test
    public void tapsAddUpAndOutsideTapsDoNothing() {
        Bitmap photo = photo();
        Bitmap mask = emptyMask();
        ColorKiller killer = new ColorKiller(VIEW_MASK_COLOR);
        killer.setPhoto(photo);
        killer.setMask(mask);
        killer.setColor(SKY);
        killer.killColor(0, 0);
        killer.killColor(6, 6);
        // 32 from the sky plus 1 from the separately tapped pond shows that fills add to the mask
        // rather than replacing it.
        assertEquals(33, countMarked(mask));

        // x = 8 is one past the right edge of the 8-wide photo and x = -1 is left of it, and both
        // leave the count at 33.
        killer.killColor(8, 0);
        killer.killColor(-1, 3);
        assertEquals(33, countMarked(mask));
    }

    @Test
    public void skyColorIsTheMeanOfTheTopTenth() {
        Bitmap photo = Bitmap.createBitmap(4, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GROUND);
        for (int x = 0; x < 4; x++) {
            photo.setPixel(x, 0, x < 2 ? 0xff000000 : 0xff00c8ff);
            photo.setPixel(x, 1, x < 2 ? 0xff000000 : 0xff00c8ff);
        }
        // The top tenth of 20 rows is rows 0-1, half black and half 0xff00c8ff. Green averages
        // 0xc8 / 2 = 0x64, blue 0xff / 2 = 127.5, truncated to 0x7f, and red stays 0, giving
        // 0xff00647f with the ground rows left out.
        assertEquals(0xff00647f, ColorKill.findSkyColor(photo));
    }
}
