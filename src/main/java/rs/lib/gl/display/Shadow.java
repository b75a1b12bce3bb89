package rs.lib.gl.display;

/**
 * A text shadow: each glyph is drawn again in this colour and alpha, offset by offsetX, offsetY.
 */
public final class Shadow {
    public int color;
    public float alpha;
    public float offsetX = 1f;
    public float offsetY = 1f;

    public Shadow(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }
}
