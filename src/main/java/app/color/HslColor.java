/*
 * Mutable hue/saturation/lightness triple, each on a 0..1 scale. The constructor clamps its
 * arguments, but the setters store values unchanged, so out-of-range values set through them stay
 * until normalize() runs.
 */
package app.color;

import rs.lib.util.MathUtil;

public class HslColor {
    public HslColor() {
        this(0, 0, 0);
    }

    public HslColor(float h, float s, float l) {
        hue = Math.max(0, Math.min(1,h));
        saturation = Math.max(0, Math.min(1, s));
        lightness = Math.max(0, Math.min(1, l));
    }

    public float getHue() {
        return hue;
    }

    public float getLightness() {
        return lightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setHue(float value) {
        hue = value;
    }

    public void setLightness(float value) {
        lightness = value;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    /**
     * Brings the components back into 0..1 as the constructor does; the hue wraps around.
     */
    public void normalize() {
        // 1.25 becomes 0.25, and a hue of exactly 1, which the constructor keeps, becomes 0.
        hue -= (float) Math.floor(hue);
        saturation = Math.max(0, Math.min(1, saturation));
        lightness = Math.max(0, Math.min(1, lightness));
    }

    /**
     * Turns the hue by value, a fraction of the full circle.
     */
    public void shiftHue(float value) {
        // Wraps by subtracting the floor: 0.9+0.2=1.1 becomes 0.1, and -0.2 becomes 0.8.
        hue += value;
        hue -= (float) Math.floor(hue);
    }

    @Override
    public String toString() {
        return "h=" + MathUtil.formatFloat(hue, 3) + ", s=" + MathUtil.formatFloat(saturation, 3) + ", l=" + MathUtil.formatFloat(lightness, 3);
    }

    private float hue = 0f;
    private float saturation = 0f;
    private float lightness = 0f;

}
