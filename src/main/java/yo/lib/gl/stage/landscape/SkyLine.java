/*
 * Tests whether a point lies above a skyline drawn as a polyline through points ordered by x.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point2;

public class SkyLine {
    private Point2[] myPoints = null;

    public SkyLine(Point2[] points) {
        this.myPoints = points;
    }

    public boolean isCovered(Point2 p) {
        Point2 prevPoint2 = null;
        for (Point2 point2 : this.myPoints) {
            if (prevPoint2 != null && p.x >= prevPoint2.x && p.x <= point2.x) {
                // skyline height at p.x, interpolated between the neighbouring points
                float value = ((prevPoint2.y + (((p.x - prevPoint2.x) * (point2.y - prevPoint2.y)) / (point2.x - prevPoint2.x))));
                // With neighbours (0,10) and (10,20), p.x=5 gives 15, so p.y=16 is covered. A
                // point outside the polyline's x range is never covered.
                if (p.y > value) {
                    return true;
                }
            }
            prevPoint2 = point2;
        }
        return false;
    }
}
