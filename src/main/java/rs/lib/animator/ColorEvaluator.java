/*
 * Blends two packed 32-bit colors byte by byte, with alpha included.
 */
package rs.lib.animator;

/**
 * Blends two ARGB colors channel by channel.
 */
public final class ColorEvaluator {
    public int evaluate(float fraction, int start, int end) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (start >>> shift) & 255, b = (end >>> shift) & 255;
            // For example, fraction 0.5 between bytes 0x00 and 0xFF rounds 127.5 up to 128.
            result |= (Math.round(a + (b - a) * fraction) & 255) << shift;
        }
        return result;
    }
}
