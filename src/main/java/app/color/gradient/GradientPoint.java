/*
 * Mutable gradient stop of a color, a position ratio and an alpha; a NaN ratio becomes 255, and a
 * NaN or omitted alpha becomes 100.
 */
package app.color.gradient;

import rs.lib.util.StringUtil;

public class GradientPoint {

    public int color;
    public float ratio;
    public float alpha;

    public GradientPoint(int color, float ratio) {
        this(color, ratio, Float.NaN);
    }

    public GradientPoint(int color, float ratio, float alpha) {
        this.color = color;
        this.ratio = Float.isNaN(ratio) ? 255 : ratio;
        this.alpha = Float.isNaN(alpha) ? 100 : alpha;
    }

    @Override
    public String toString() {
        return "color=" + StringUtil.Companion.formatColor(color)  + ", ratio=" + ratio + ", alpha=" + alpha;
    }

}
