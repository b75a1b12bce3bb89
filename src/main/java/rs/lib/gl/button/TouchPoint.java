/*
 * Records one touch sample: the time and Point2 given at construction, plus x and y set
 * separately. x and y start at 0 and are not taken from the point.
 */
package rs.lib.gl.button;

import rs.lib.mp.display.Point2;

public final class TouchPoint {
    private float x;
    private float y;
    private long time;
    private Point2 point;

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final long getTime() {
        return this.time;
    }

    public final Point2 getPoint() {
        return this.point;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public TouchPoint(long time, Point2 point) {
        this.time = time;
        this.point = point;
    }
}
