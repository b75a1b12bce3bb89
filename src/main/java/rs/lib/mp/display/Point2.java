/*
 * A mutable 2D point with float coordinates, changed in place by setXY and copyFrom.
 */
package rs.lib.mp.display;

public final class Point2 {
    /**
     * x and y values
     */
    public float x = 0.0F;
    public float y = 0.0F;

    public final void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Point2 p) {
        this.x = p.x;
        this.y = p.y;
    }

    @Override
    public String toString() {
        return "x=" + this.x + ", y=" + this.y;
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts at the origin.
     */
    public Point2() {
        this(0.0F, 0.0F);
    }
}
