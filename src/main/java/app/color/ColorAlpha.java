/*
 * Mutable pair of a packed RGB color and a float alpha, filled in by gradient lookups.
 */
package app.color;

public class ColorAlpha {
    public float alpha;
    public int color;

    public ColorAlpha() {
        this(0, 0);
    }

    public ColorAlpha(int c, float a) {
        color = c;
        alpha = a;
    }

    @Override
    public String toString() {
        return "color=" + ColorUtil.toHexString(color) + ", alpha=" + alpha;
    }
}
