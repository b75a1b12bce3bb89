/*
 * Draws a rectangle of a source rectangle's size, centered on the point given to draw and widened
 * by the margin on every side. Only the size of the source is kept, not its position, and
 * updateBounds replaces it.
 */
package app.graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.graphics.bounds.BoundsProvider;

public class RectShape implements Shape {
    private Rect bounds;
    private boolean infiniteWidth = false;
    private int width = 0;
    private int height = 0;
    private boolean autoUpdate = true;

    public RectShape(Rect bounds, boolean infiniteWidth) {
        this.infiniteWidth = infiniteWidth;
        height = bounds.height();
        if (infiniteWidth) {
            // Integer.MAX_VALUE stands for unbounded width, spanning about plus and minus
            // 1073741823 once halved.
            width = Integer.MAX_VALUE;
        } else {
            width = bounds.width();
        }
        updateRect();
    }

    // Rectangle centered on the origin; draw() offsets it to the target center.
    private void updateRect() {
        // Each half is rounded down, so an odd size loses a pixel: width 5 gives left -2 and right
        // 2, width 4.
        bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int cx, int cy, int margin) {
        // An empty rectangle, with zero or negative width or height, is not drawn even with a
        // margin.
        if (!bounds.isEmpty()) {
            canvas.drawRect(bounds.left + cx - margin, bounds.top + cy - margin, bounds.right + cx + margin, bounds.bottom + cy + margin, paint);
        }
    }

    @Override
    public void updateBounds(BoundsProvider boundsProvider) {
        if (autoUpdate) {
            Rect rect = boundsProvider.getBounds();
            // The new size replaces the old one; the rectangle's position is ignored as in the
            // constructor.
            height = rect.height();
            if (infiniteWidth) {
                width = Integer.MAX_VALUE;
            } else {
                width = rect.width();
            }
            updateRect();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
