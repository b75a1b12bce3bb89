package yo.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;

public final class BlurUtil {

    private BlurUtil() {
    }

    /**
     * A blurred copy of the bitmap: it is shrunk by the sampling factor, box blurred there with the
     * radius (in source pixels) scaled down the same way, and stretched back to its size.
     */
    public static Bitmap blurWithSampling(Context context, Bitmap source, float radius, float sampling) {
        float factor = Math.max(1f, sampling);
        int w = Math.max(1, Math.round(source.getWidth() / factor));
        int h = Math.max(1, Math.round(source.getHeight() / factor));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != source) {
            small.recycle();
        }
        int r = Math.max(1, Math.round(radius / factor));
        pixels = boxBlur(pixels, w, h, r, true);
        pixels = boxBlur(pixels, w, h, r, false);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        if (w == source.getWidth() && h == source.getHeight()) {
            return blurred;
        }
        Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
        blurred.recycle();
        return result;
    }

    /**
     * One pass of a box blur along rows (horizontal) or columns: each channel becomes the mean of
     * the 2r+1 pixels around it, the window clipped at the edges.
     */
    static int[] boxBlur(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                int from = Math.max(0, i - r);
                int to = Math.min(length - 1, i + r);
                for (int j = from; j <= to; j++) {
                    int p = in[horizontal ? line * w + j : j * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                int n = to - from + 1;
                out[horizontal ? line * w + i : i * w + line] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }
}
