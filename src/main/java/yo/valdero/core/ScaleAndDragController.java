/*
 * Turns touch events into a separate scale matrix and drag matrix for each event, passed to the
 * public listener fields. The gesture state machine starts at END, and one-finger moves are
 * ignored while in that state. A second finger moves it to PRE_END. The ScaleGestureDetector then
 * switches it to SCALE while pinching and back to PRE_END afterward. From PRE_END the next move
 * only re-anchors the tracked pointer and switches to DRAG, and later moves send translation
 * matrices. scale holds the running zoom level, which onScale bounds to between minScale and 100.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;

import yo.valdero.ui.ValdeRoLog;

public class ScaleAndDragController {

    /**
     * END means no gesture is active. PRE_END means the next move should re-anchor the position
     * instead of moving the image.
     */
    private enum GestureState {
        SCALE,
        DRAG,
        PRE_END,
        END
    }

    public ScaleMatrixListener scaleListener;
    public DragMatrixListener dragListener;

    /**
     * Both matrices are reused and hold only the change for the current event, not the total
     * transform.
     */
    private Matrix scaleMatrix = new Matrix();
    private Matrix dragMatrix = new Matrix();

    private float minScale;

    private boolean dragging;
    /**
     * Id of the pointer whose movement drives the drag. It is -1 after reset.
     */
    private int pointerId;
    private float lastX;
    private float lastY;

    private GestureState state = GestureState.END;

    /**
     * Running zoom level, multiplied by each accepted scale factor. The owner can set it directly
     * with setScale.
     */
    private float scale = 1;

    private final ScaleGestureDetector scaleDetector;
    private final ScaleGestureHandler scaleGestureListener = new ScaleGestureHandler();


    public ScaleAndDragController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
    }

    /**
     * A lifted pointer sets PRE_END, so the next move re-anchors instead of jumping by the gap
     * between fingers.
     */
    private boolean onDrag(MotionEvent e) {
        final int pointerIndex = e.findPointerIndex(pointerId);
        final float x = e.getX(pointerIndex);
        final float y = e.getY(pointerIndex);

        final float dx = e.getX(pointerIndex) - lastX;
        final float dy = e.getY(pointerIndex) - lastY;

        final int actionCode = e.getActionMasked();
        if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
            return true;
        }

        switch (state) {
            case PRE_END: {
                setState(GestureState.DRAG);
                lastX = x;
                lastY = y;
                return true;
            }
            case DRAG: {
                dragMatrix.reset();
                // Translating by -last and then by last+d gives a net move of just (dx, dy). For
                // example, last (100,200) and current (110,195) give a translation of (10,-5).
                dragMatrix.postTranslate(-lastX, -lastY);
                dragMatrix.postTranslate(lastX + dx, lastY + dy);
                if (dragListener != null) dragListener.onDragMatrix(dragMatrix);
                lastX = x;
                lastY = y;
                break;
            }
        }

        return true;
    }

    /**
     * Always re-reads lastX/lastY from whichever pointer is now tracked. If the tracked pointer
     * lifted, it switches to the other one of the first two indexes.
     */
    private void handlePointerUp(MotionEvent e) {
        final int actionPointerIndex = e.getActionIndex();
        final int actionPointerId = e.getPointerId(actionPointerIndex);
        if (actionPointerId == pointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = actionPointerIndex == 0 ? 1 : 0;
            pointerId = e.getPointerId(newPointerIndex);
            final int latestId = pointerId;
            final int pointerIndex = e.findPointerIndex(latestId);
            lastX = e.getX(pointerIndex);
            lastY = e.getY(pointerIndex);
        } else {
            final int latestId = pointerId;
            final int pointerIndex = e.findPointerIndex(latestId);
            lastX = e.getX(pointerIndex);
            lastY = e.getY(pointerIndex);
        }
    }

    private void setState(GestureState state) {
        this.state = state;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns false for ACTION_DOWN and for events outside a gesture, so the caller can handle
     * those touches itself.
     */
    public boolean onTouchEvent(MotionEvent e) {
        int action = MotionEventCompat.getActionMasked(e);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                pointerId = e.getPointerId(0);
                lastX = e.getX();
                lastY = e.getY();
                dragging = true;
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!dragging) return false;
                // A single finger never starts a drag. Moves only count after ACTION_POINTER_DOWN
                // has moved the state out of END.
                if (state == GestureState.END) return false;

                scaleDetector.onTouchEvent(e);

                // The detector may have just changed the state, so it is checked again. While
                // scaling, moves are handled by onScale and not by onDrag.
                if (state == GestureState.END) {
                    return true;
                } else if (state == GestureState.SCALE) {
                    return true;
                }

                //Determine whether the current pattern is to drag
                return onDrag(e);
            }

            case MotionEvent.ACTION_UP: {
                // Both branches reset. The return value only tells whether a gesture had been in
                // progress.
                if (state == GestureState.END) {
                    reset();
                    return false;
                }
                reset();
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                scaleDetector.onTouchEvent(e);
                setState(GestureState.PRE_END);
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                scaleDetector.onTouchEvent(e);
                handlePointerUp(e);
                onDrag(e);
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                reset();
                return true;
            }
        }

        return true;
    }

    public void reset() {
        setState(GestureState.END);
        lastX = 0;
        lastY = 0;
        pointerId = -1;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    private class ScaleGestureHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float focusX = 0;
        private float focusY = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(GestureState.SCALE);
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            setState(GestureState.PRE_END);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleX = detector.getScaleFactor();
            // The proposed new zoom. For example, scale 2 and factor 1.1 give 2.2. If it falls
            // outside [minScale, 100], the step is dropped and nothing is sent, but returning true
            // still ends this event.
            float slide = scale * scaleX;
            boolean min = slide < minScale;
            boolean max = slide > 100f;

            if (min || max) {
                ValdeRoLog.info("DrawingView::DrawingViewScaleAndDragController", "onScale: min=%b, max=%b", min, max); //$NON-NLS-1$
                return true;
            }

            scale = slide;
            float scaleY = scaleX;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            scaleMatrix.reset();
            scaleMatrix.postTranslate(-focusX, -focusY);
            scaleMatrix.postScale(scaleX, scaleY);
            // Scales around the focus point and also pans by how far the focus moved since the
            // last event. For example, a focus that moved from (50,50) to (60,55) adds a pan of
            // (10,5).
            float dx = focusX - this.focusX;
            float dy = focusY - this.focusY;
            scaleMatrix.postTranslate(focusX + dx, focusY + dy);
            this.focusX = focusX;
            this.focusY = focusY;

            if (scaleListener != null) scaleListener.onScaleMatrix(scaleMatrix);
            return true;
        }
    }

    public interface ScaleMatrixListener {

        void onScaleMatrix(Matrix matrix);
    }

    public interface DragMatrixListener {

        void onDragMatrix(Matrix matrix);
    }
}
