/*
 * Static helpers on packed colors that read channels as 8-bit fields of 0xRRGGBB and mix or scale
 * them per channel with clamping or truncation. Most return a zero alpha byte; withAlpha and
 * blendOver are the ones that use the top byte.
 */
package app.color;

import app.core.DebugLog;
import rs.lib.util.StringUtil;

public class ColorUtil {

    /**
     * alpha is the weight of intoColor: 0 returns c's channels and 1 returns intoColor's. Values
     * outside 0..1 are logged and clamped. Each channel is truncated, so channel 200 into 100 at
     * alpha 0.5 gives 150.
     */
    public static int applyAlphaCover(int c, float alpha, int intoColor) {
        if (alpha < 0f) {
            DebugLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
            alpha = 0f;
        }
        if (alpha > 1f) {
            DebugLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
            alpha = 1f;
        }
        final float s = alpha;
        final float i = 1 - s;
        return ((int) (((c >> 16) & 0xFF) * i + ((intoColor >> 16) & 0xFF) * s) << 16) +
                ((int) (((c >> 8) & 0xFF) * i + ((intoColor >> 8) & 0xFF) * s) << 8) +
                (int) ((c & 0xFF) * i + (intoColor & 0xFF) * s);
    }

    /**
     * Non-positive br scales each channel by 1+br, so -0.5 halves it. Positive br adds 255*br, so
     * 0.2 lifts 220 by 51 and clamps the result to 255.
     */
    public static int applyBrightness2(int c, float br) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        int resultR, resultG, resultB;
        if (br <= 0) {
            float m = 1 + br;
            if (br < -1) {
                DebugLog.logSevere("applyBrightness(), unexpected br value, br < -1, br=" + br);
            }

            resultR = Math.min(255, Math.round(r * m));
            resultG = Math.min(255, Math.round(g * m));
            resultB = Math.min(255, Math.round(b * m));
        } else {
            float a = 255f * br;
            resultR = (int) Math.min(255f, r + a);
            resultG = (int) Math.min(255f, g + a);
            resultB = (int) Math.min(255f, b + a);
        }
        return (resultR << 16) + (resultG << 8) + resultB;
    }

    public static int scaleChannels(int c, float m) {
        int resultR, resultG, resultB;
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        resultR = Math.min(255, Math.round(r * m));
        resultG = Math.min(255, Math.round(g * m));
        resultB = Math.min(255, Math.round(b * m));
        return (resultR << 16) + (resultG << 8) + resultB;
    }

    /**
     * Draws c1 over c0 using c1's top byte as opacity, with integer arithmetic truncated per
     * channel: alpha 255 gives c1's channels and 0 gives c0's.
     */
    public static int blendOver(int c0, int c1) {
        final int a = (c1 >> 24) & 0xff;
        final int i = 255 - a;
        return (((((c0 >> 16) & 0xFF) * i + ((c1 >> 16) & 0xFF) * a) / 255) << 16) +
                (((((c0 >> 8) & 0xFF) * i + ((c1 >> 8) & 0xFF) * a) / 255) << 8) +
                (i * (c0 & 0xFF) + a * (c1 & 0xFF)) / 255;
    }

    public static int withFullAlpha(final int c) {
        return withAlpha(c, 1);
    }

    /**
     * The value -1 is treated as no color and yields null.
     */
    public static String toHexString(int c) {
        if (c == -1)
            return null;

        return "#" + StringUtil.Companion.toHex(c, 6);
    }

    public static int multiply(int c1, int c2) {
        final int r = ((c1 >> 16) & 0xFF) * ((c2 >> 16) & 0xFF) / 255;
        final int g = ((c1 >> 8) & 0xFF) * ((c2 >> 8) & 0xFF) / 255;
        final int b = (c1 & 0xFF) * (c2 & 0xFF) / 255;
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Accepts an optional leading '#' or '0x' followed by exactly six characters, otherwise
     * returns defColor. Integer.parseInt throws NumberFormatException when those characters are
     * not hex digits.
     */
    public static int parseColor(String s, int defColor) {
        if (s == null)
            return defColor;

        int i = s.indexOf("#");
        if (i == 0)
            s = s.substring(1);
        else if (s.indexOf("0x") == 0)
            s = s.substring(2);

        if (s.length() != 6)
            return defColor;

        int c = Integer.parseInt(s, 16);
        if (c == -1)
            return defColor;
        return c;
    }

    /**
     * Picks a uniformly random entry; an empty array throws.
     */
    public static int randomColor(int[] colors) {
        return colors[(int) (Math.random() * colors.length)];
    }

    /**
     * The alpha byte is added rather than ORed, so c's top byte is expected to be zero; alpha 1
     * gives 0xFF000000 plus c.
     */
    public static int withAlpha(final int c, final float alpha) {
        float af = 255 * alpha;
        int a = (int) af << 24;
        return a + c;
    }

    public static float getLuma(int rgb) {
        float r = ((rgb >> 16) & 0xFF) * 0.299f;
        float g = ((rgb >> 8) & 0xFF) * 0.587f;
        float b = (rgb & 0xFF) * 0.114f;
        float c = r + g + b;
        return c / 255f;
    }

    /**
     * fraction is clamped to 0..1 and each channel is truncated toward zero, so blue going from 0
     * to 255 at 0.5 gives 127.
     */
    public static int interpolate(int c0, int c1, float fraction) {
        if (fraction < 0) fraction = 0;
        if (fraction > 1) fraction = 1;

        int r0 = (c0 >> 16) & 0xFF;
        int g0 = (c0 >> 8) & 0xFF;
        int b0 = c0 & 0xFF;

        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = c1 & 0xFF;

        float r = r0 + fraction * (r1 - r0);
        float g = g0 + fraction * (g1 - g0);
        float b = b0 + fraction * (b1 - b0);

        return ((int)r << 16) + ((int)g << 8) + (int)b;

    }
}
