/*
 * Reports a view's center and bounds in window coordinates, read afresh from the view on each
 * call.
 */
package app.graphics.bounds;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewBoundsProvider implements BoundsProvider {
    private final View view;

    public ViewBoundsProvider(View view) {
        this.view = view;
    }

    @Override
    public Point getCenter() {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);

        // Uses the laid-out width, with integer halving: a view at x 10 and width 101 gives center
        // x 60.
        int x = xy[0] + view.getWidth() / 2;
        int y = xy[1] + view.getHeight() / 2;

        return new Point(x, y);
    }

    @Override
    public Rect getBounds() {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);

        // Uses measured rather than laid-out size, so before measuring this can be an empty
        // rectangle.
        return new Rect(xy[0], xy[1], xy[0] + view.getMeasuredWidth(), xy[1] + view.getMeasuredHeight());
    }
}
