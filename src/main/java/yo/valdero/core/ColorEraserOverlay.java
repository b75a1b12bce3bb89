/*
 * Shows a magnifying-glass drawable under the finger while the view is in COLOR_ERASER or
 * SELECT_SKY_PIXEL state. startStroke must run first to build the drawable. ACTION_DOWN then sets
 * it up from the view's current padding, inverted matrix, draw cache and photo scale, and makes it
 * the active stroke. Move events follow the finger, and ACTION_UP or endStroke hides it. The
 * drawable is kept for reuse until releasePendingStroke frees its buffer.
 */
package yo.valdero.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import util.DensityUtils;
import ui.magnifier.MagnifyGlassDrawable;

public class ColorEraserOverlay {

    private final DrawingView view;

    private final float density;
    /**
     * Despite its name, it is passed to the drawable's setRotation in startStroke.
     */
    private int brushSize;
    /**
     * Used to divide the border width so the border keeps the same on-screen thickness at any
     * zoom.
     */
    private float scaleFactor;

    /**
     * Non-null only between ACTION_DOWN and ACTION_UP. It is the only drawable that drawStroke
     * paints.
     */
    private MagnifyGlassDrawable activeStroke;
    /**
     * Built by startStroke. createStroke reuses this same object instead of allocating a new one,
     * so it must be non-null whenever the view is in one of the two erasing states.
     */
    private MagnifyGlassDrawable pendingStroke;

    public ColorEraserOverlay(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns null for every other state. onTouch only calls it after isErasing returns true,
     * which checks the same two states.
     */
    private MagnifyGlassDrawable createStroke() {
        switch (view.getState()) {
            case COLOR_ERASER:
            case SELECT_SKY_PIXEL: {
                MagnifyGlassDrawable brush = pendingStroke;
                brush.setShowCenter(true);
                brush.setOffset(view.getPaddingX(), view.getPaddingY());
                brush.setAlignRight(DensityUtils.isRtl(view));
                brush.setTransform(view.getInvertedDrawMatrix());
                brush.setSourceBitmap(view.getDrawCache());
                // The loupe magnifies 3 more than the photo's own scale. For example, a photo
                // scale of 1.5 gives 4.5.
                brush.setScale(view.getPhotoScale() + 3f);
                return brush;
            }
        }
        return null;
    }

    private boolean isErasing() {
        switch (view.getState()) {
            case COLOR_ERASER:
            case SELECT_SKY_PIXEL: {
                return true;
            }
        }
        return false;
    }

    public void endStroke() {
        activeStroke = null;
    }

    public void releasePendingStroke() {
        if (pendingStroke != null) {
            pendingStroke.recycleBuffer();
            pendingStroke = null;
        }
    }

    public void drawStroke(Canvas canvas) {
        if (activeStroke != null) activeStroke.draw(canvas);
    }

    public void onTouch(MotionEvent event, float x, float y) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isErasing()) {
                activeStroke = createStroke();
                // For example, density 3 and scaleFactor 2 give 1.5, which the int cast truncates
                // to 1.
                activeStroke.setBorderWidth((int) (1 * density / scaleFactor));
                activeStroke.setPosition(x, y);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (activeStroke != null) activeStroke.setPosition(x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            endStroke();
        }
    }

    /**
     * Only stores the value. It takes effect the next time startStroke creates the drawable.
     */
    public void setRotation(int brushSize) {
        this.brushSize = brushSize;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void startStroke() {
        pendingStroke = new MagnifyGlassDrawable();
        pendingStroke.setRotation(brushSize);
    }
}
