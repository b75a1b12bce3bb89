/*
 * A drawable outline positioned by center, grown by a margin, resized from a bounds provider, and
 * reporting its height.
 */
package app.graphics.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.graphics.bounds.BoundsProvider;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int dx, int dy, int margin);

    void updateBounds(BoundsProvider bounds);

    int getHeight();
}
