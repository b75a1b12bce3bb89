package yo.lib.valdero.colorkill;

import android.graphics.Bitmap;

/**
 * Flood fill of a colour: from a tapped pixel, marks every connected photo pixel whose colour is
 * close to the chosen one in the mask, in the mask colour. Pixels already marked stay marked, so
 * successive taps add up.
 */
public class ColorKiller {
    /**
     * Largest sum of the red, green and blue differences that still counts as the same colour.
     */
    static final int TOLERANCE = 96;

    private final int maskColor;
    private Bitmap photo;
    private Bitmap mask;
    private int color;

    /**
     * Marks in the mask colour made opaque: the view shows the mask through its own translucent
     * paint, and a cut made from the marks must hide the photo's sky fully.
     */
    public ColorKiller(int maskColor) {
        this.maskColor = maskColor | 0xff000000;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Fills the region around (x, y); the mask must have the photo's size.
     */
    public void killColor(int x, int y) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] maskPixels = new int[w * h];
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        boolean[] visited = new boolean[w * h];
        int[] stack = new int[w * h];
        int top = 0;
        stack[top++] = y * w + x;
        visited[y * w + x] = true;
        while (top > 0) {
            int i = stack[--top];
            maskPixels[i] = maskColor;
            int px = i % w;
            int py = i / w;
            if (px > 0) top = visit(pixels, visited, stack, top, i - 1);
            if (px < w - 1) top = visit(pixels, visited, stack, top, i + 1);
            if (py > 0) top = visit(pixels, visited, stack, top, i - w);
            if (py < h - 1) top = visit(pixels, visited, stack, top, i + w);
        }
        mask.setPixels(maskPixels, 0, w, 0, 0, w, h);
    }

    private int visit(int[] pixels, boolean[] visited, int[] stack, int top, int i) {
        if (!visited[i] && isSameColor(pixels[i], color)) {
            visited[i] = true;
            stack[top++] = i;
        }
        return top;
    }

    public static boolean isSameColor(int a, int b) {
        int d = Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
        return d <= TOLERANCE;
    }

    public void release() {
        photo = null;
        mask = null;
    }
}
