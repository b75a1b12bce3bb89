/*
 * Shape that draws nothing, ignores bounds and reports zero height.
 */
package app.graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.graphics.bounds.BoundsProvider;

public class EmptyShape implements Shape {
    @Override
    public void draw(Canvas canvas, Paint paint, int dx, int dy, int margin) {
        // do nothing
    }

    @Override
    public void updateBounds(BoundsProvider bounds) {
        // do nothing
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
