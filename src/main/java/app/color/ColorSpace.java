/*
 * Converts between packed 0xRRGGBB ints and HslColor, with every component on a 0..1 scale: hue as
 * a fraction of the circle, saturation as (max-min)/max, lightness as the largest channel over
 * 255.
 */
package app.color;

public class ColorSpace {
    /**
     * Fills r_colorHSL when it is non-null, otherwise a new instance, and returns it. Hue is
     * worked out in degrees and then divided by 360. For pure red 0xFF0000: max 255, min 0, diff
     * 255, so saturation 1, lightness 1, and green-blue 0 gives hue 0.
     */
    public static HslColor toHsl(int c, HslColor r_colorHSL) {
        int red = (c >> 16) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int blue = c & 0xFF;

        HslColor colorHSL = r_colorHSL != null ? r_colorHSL : new HslColor();
        float delta, miv, maxv, diff;

        if (red > green) {
            miv = green;
            maxv = red;
        } else {
            miv = red;
            maxv = green;
        }


        if (blue > maxv) maxv = blue;
        else if (blue < miv) miv = blue;

        diff = maxv - miv;
        colorHSL.setLightness(maxv / 255);

        if (maxv == 0) colorHSL.setSaturation(0);
        else colorHSL.setSaturation(diff / maxv);
        // A gray (diff 0) gets delta 0 and so hue 0, with no division by zero.
        if (diff == 0) delta = 0f;
        else delta = 60f / diff;
        if (maxv == red) {
            if (green < blue) {
                colorHSL.setHue((delta * (green - blue) + 360f) / 360f);
            } else colorHSL.setHue(delta * (green - blue) / 360f);
        } else if (maxv == green) colorHSL.setHue((delta * (blue - red) + 120f) / 360f);
        else if (maxv == blue) colorHSL.setHue((delta * (red - green) + 240f) / 360f);
        else colorHSL.setHue(0);

        return colorHSL;
    }

    public static int toRgb(HslColor colorHSL) {
        int red, green, blue;
        float maxv = Math.min(1, colorHSL.getLightness());
        float miv;
        float diff;

        // The minimum channel is derived from the unrounded lightness.
        miv = (float) Math.round((1d - colorHSL.getSaturation()) * maxv * 255d);
        maxv = (float) Math.round(255 * maxv);

        diff = (maxv - miv) / 255f;

        // Each sixth of the hue circle fixes one channel at max and one at min. The third channel
        // ramps by diff*(hue-sectorStart)*1530, and since 1530 is 6*255, a full sector moves it by
        // max-min. Example: hue 1/12, saturation 1, lightness 1 gives max 255, min 0, diff 1,
        // green about 128.
        if (colorHSL.getHue() >= 0 && colorHSL.getHue() <= 1f / 6f) {
            red = (int) maxv;
            green = (int) Math.round(diff * (colorHSL.getHue() - 0) * 1530 + miv);
            blue = (int) miv;
        } else if (colorHSL.getHue() <= 2f / 6f) {
            red = (int) Math.round(-((colorHSL.getHue() - 1f / 6f) * diff) * 1530 + maxv);
            green = (int) maxv;
            blue = (int) miv;
        } else if (colorHSL.getHue() <= 3f / 6f) {
            red = (int) miv;
            green = (int) maxv;
            blue = (int) Math.round(diff * (colorHSL.getHue() - 2f / 6f) * 1530 + miv);
        } else if (colorHSL.getHue() <= 4f / 6f) {
            red = (int) miv;
            green = (int) Math.round(-(diff * (colorHSL.getHue() - 3f / 6f)) * 1530 + maxv);
            blue = (int) maxv;
        } else if (colorHSL.getHue() <= 5f / 6f) {
            red = (int) Math.round(diff * (colorHSL.getHue() - 4f / 6f) * 1530 + miv);
            green = (int) miv;
            blue = (int) maxv;
        } else if (colorHSL.getHue() <= 1) {
            red = (int) maxv;
            green = (int) miv;
            blue = (int) Math.round(-(diff * (colorHSL.getHue() - 5f / 6f)) * 1530 + maxv);
        } else red = green = blue = 0;

        return (red << 16) + (green << 8) + blue;
    }

}
