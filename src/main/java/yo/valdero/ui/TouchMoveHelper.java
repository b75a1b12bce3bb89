/*
 * Drags content with one finger. Each move of the tracked pointer becomes a translation,
 * LayersCoordinator constrains it, and the result is concatenated onto the caller's base matrix.
 * onTouchEvent drives the helper, and lastX, lastY and pointerId carry state between events. pause
 * stops moves from being applied, and resume re-reads the pointer position so the next move starts
 * without a jump.
 */
package yo.valdero.ui;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import yo.valdero.core.editor.LayersCoordinator;

public class TouchMoveHelper {

	private final LayersCoordinator editor;
	private final Matrix baseMatrix;
	private boolean active;

	private Matrix transform = new Matrix();

	private float lastX;
	private float lastY;

	private OnMoveListener listener;

	private int pointerId = -1;

	private float[] matrixValues = new float[9];
	private Point lastPoint;

	public TouchMoveHelper(Matrix baseMatrix, LayersCoordinator editor) {
		this.baseMatrix = baseMatrix;
		this.editor = editor;
	}

	/**
	 * When the tracked finger lifts, tracking passes to another pointer: lifting index 0 switches
	 * to index 1, and lifting any other index switches to index 0. Either way lastX and lastY are
	 * re-read, so the next move is measured from the current position.
	 */
	private void updatePointerAfterUp(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);

		if (pointerId == this.pointerId) {

			lastPoint = new Point();
			lastPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));

			int newPointerIndex = pointerIndex == 0 ? 1 : 0;

			this.pointerId = event.getPointerId(newPointerIndex);
			newPointerIndex = event.findPointerIndex(this.pointerId);
			lastX = event.getX(newPointerIndex);
			lastY = event.getY(newPointerIndex);

			ValdeRoLog.warning("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newPointerIndex, lastX, lastY);
		} else {
			int index = event.findPointerIndex(this.pointerId);

			lastX = event.getX(index);
			lastY = event.getY(index);
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * @return true if motion accepted
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				pointerId = event.getPointerId(0);

				lastX = event.getX();
				lastY = event.getY();
				active = true;
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				if (!active) return false;

				int index = event.findPointerIndex(pointerId);

				float x = event.getX(index);
				float y = event.getY(index);

				// Delta since the previous event: last 100,200 and now 110,195 give a translation
				// of 10,−5 before it is constrained.
				float dx = event.getX(index) - lastX;
				float dy = event.getY(index) - lastY;

				transform.reset();
				transform.postTranslate(dx, dy);

				// On null, baseMatrix is left unchanged and false is returned, but the last
				// position still advances.
				Matrix t = editor.constrainPosition(transform);
				if (t != null) {
					baseMatrix.postConcat(t);

					transform = t;
					transform.getValues(matrixValues);

					// The listener fires only when the pointer actually moved.
					if (lastY != y || lastX != x) {
						if (listener != null) {
							listener.onMoved();
						}
					}
					lastX = x;
					lastY = y;

					return true;
				}
				lastX = x;
				lastY = y;
				return false;
			}
			case MotionEvent.ACTION_POINTER_UP:
				updatePointerAfterUp(event);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// Ends the drag: active becomes false and pointerId returns to -1, so moves are
				// ignored until the next down.
				reset();
				return true;
			}

		}
		return false;
	}

	public void pause() {
		ValdeRoLog.info("TouchMoveHelper", "pause");
		this.active = false;
	}

	public void reset() {
		active = false;
		lastX = 0;
		lastY = 0;
		pointerId = -1;
		lastPoint = null;
	}

	public void resume(MotionEvent event) {
		ValdeRoLog.warning("TouchMoveHelper", "resume: event=%s", event);

		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_POINTER_UP) {
			updatePointerAfterUp(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			int index = event.findPointerIndex(pointerId);
			lastX = event.getX(index);
			lastY = event.getY(index);
		}
		this.active = true;
	}

	public void setListener(OnMoveListener listener) {
		this.listener = listener;
	}

	public interface OnMoveListener {

		void onMoved();
	}

}
