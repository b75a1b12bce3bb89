/*
 * Supplies a center point and bounding rectangle for an area to outline.
 */
package app.graphics.bounds;

import android.graphics.Point;
import android.graphics.Rect;

public interface BoundsProvider {
    Point getCenter();

    Rect getBounds();

    // Default bounds placed far outside the visible area.
    BoundsProvider DEFAULT = new BoundsProvider() {
        @Override
        public Point getCenter() {
            return new Point(1000000, 1000000);
        }

        @Override
        public Rect getBounds() {
            Point c = getCenter();
            // Half-size 190, so center 1000000 gives left 999810 and right 1000190, a 380-pixel
            // square.
            return new Rect(c.x - 190, c.y - 190, c.x + 190, c.y + 190);
        }
    };
}
