package rs.lib.gl;

import android.graphics.Bitmap;

import app.bitmap.IntBufferPixelBuffer;

/**
 * Turns Android bitmaps into pixel buffers in the byte order GL_RGBA uploads expect.
 */
public final class TextureUtil {
    private TextureUtil() {
    }

    public static IntBufferPixelBuffer bitmapToPixelBuffer(Bitmap bitmap, String name) {
        return createPixelBuffer(bitmap, name, 0, false);
    }

    public static IntBufferPixelBuffer createPixelBuffer(Bitmap bitmap, String name) {
        return createPixelBuffer(bitmap, name, 0, false);
    }

    /**
     * Pixels of exactly transparentPixelColor (0xAARRGGBB) come out fully transparent.
     */
    public static IntBufferPixelBuffer createPixelBuffer(Bitmap bitmap, String name, int transparentPixelColor) {
        return createPixelBuffer(bitmap, name, transparentPixelColor, true);
    }

    private static IntBufferPixelBuffer createPixelBuffer(Bitmap bitmap, String name, int transparentPixelColor, boolean keyed) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argbToRgbaBytes(keyed && pixels[i] == transparentPixelColor ? 0 : pixels[i]);
        }
        return IntBufferPixelBuffer.wrapArray(pixels, width, height, name);
    }

    /**
     * 0xAARRGGBB becomes 0xAABBGGRR, whose little-endian bytes read R, G, B, A.
     */
    public static int argbToRgbaBytes(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
