/*
 * Draws a rectangle over the whole view: a fill colour with a one-dp frame stroked on top, white
 * fill and black frame by default.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import util.DensityUtils;

public class ColorBoxView extends View {
    private Rect bounds;
    private Paint fillPaint;
    private Paint framePaint;

    public ColorBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        // The frame width is 1 dp converted to whole pixels.
        p.setStrokeWidth(DensityUtils.dpToPxInt(getContext(), 1));
        framePaint = p;
        p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        fillPaint = p;
        // Stays empty until onSizeChanged supplies the view size, so nothing visible is drawn
        // before layout.
        bounds = new Rect(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(bounds, fillPaint);
        // The frame is drawn after the fill so the stroke stays on top.
        canvas.drawRect(bounds, framePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new Rect(0, 0, w, h);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setFrameColor(int color) {
        // No invalidate here, so a new frame colour shows only at the next redraw.
        framePaint.setColor(color);
    }
}
