/*
 * Draws a circle whose radius is half the larger side of a bounds rectangle, recomputed on each
 * updateBounds.
 */
package app.graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.graphics.bounds.BoundsProvider;

public class CircleShape implements Shape {
    /**
     * Every constructor overwrites this default of 200.
     */
    private int radius = 200;

    private boolean autoSize = true;

    public CircleShape(int radius) {
        this.radius = radius;
    }

    public CircleShape(Rect bounds) {
        this(radiusOf(bounds));
    }

    public CircleShape(BoundsProvider boundsProvider) {
        this(boundsProvider.getBounds());
    }

    public static int radiusOf(Rect bounds) {
        // Half the larger side, rounded down: a 100 by 61 rectangle gives radius 50.
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int cx, int cy, int margin) {
        // A zero radius draws nothing, even when a margin is given.
        if (radius > 0) {
            canvas.drawCircle(cx, cy, radius + margin, paint);
        }
    }

    @Override
    public void updateBounds(BoundsProvider boundsProvider) {
        if (autoSize) {
            radius = radiusOf(boundsProvider.getBounds());
        }
    }

    @Override
    public int getHeight() {
        return radius * 2;
    }
}
