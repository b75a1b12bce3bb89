package app.gl;

/**
 * A point or a size in floats: x (width) and y (height).
 */
public class PointF2 {
    public float x;
    public float y;

    public PointF2() {
    }

    public PointF2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
