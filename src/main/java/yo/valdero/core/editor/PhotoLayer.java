/*
 * Owns the photo bitmap and its view matrix, draws it, and turns touch input into matrix changes
 * that the LayersCoordinator checks. Each touch goes first to a ScaleGestureDetector. While no
 * scale runs, a TouchMoveHelper sharing the same matrix object handles drags. When a pinch starts
 * the drag is paused, and it resumes on the first event after the scale ends. After each drag or
 * scale step the matrix is submitted to the coordinator, and if it is out of bounds when the
 * finger lifts, a RectAnimation moves the photo into the frame.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.valdero.ui.RectUtils;
import yo.valdero.ui.ValdeRoLog;
import yo.valdero.ui.SwipeDetector;
import yo.valdero.ui.TouchMoveHelper;

/**
 * Renders photo
 * Receives input from touch events
 * Sends updates to LayersCoordinator
 */
public class PhotoLayer implements LayersCoordinator.CoordinatorLayer, TouchMoveHelper.OnMoveListener {
	private final TouchMoveHelper touchDragger;
	private final ScaleGestureDetector scaleDetector;
	private final SwipeDetector gestureDetector;
	private final ScaleListener scaleListener;
	private final Bitmap photo;
	/**
	 * Start matrix from the coordinator, mutated in place and shared with touchDragger, so it is
	 * never replaced.
	 */
	private final Matrix photoMatrix;
	private final LayersCoordinator layers;
	private GestureHandler gestureListener;
	private PhotoLayerListener listener;
	/**
	 * Set by onScaleEnd and consumed by the next handleTouch call.
	 */
	private boolean scaleEnded;

	public PhotoLayer(Context context, LayersCoordinator coordinator, Bitmap photo) {
		layers = coordinator;
		this.photo = photo;
		// Relies on the coordinator's content size, sizes and rotation already being set by
		// CropImageView.setup.
		photoMatrix = layers.getStartPhotoMatrix();
		coordinator.setPhotoLayer(this);
		scaleListener = new ScaleListener();
		gestureListener = new GestureHandler();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);

		gestureDetector = new SwipeDetector(context, gestureListener);

		touchDragger = new TouchMoveHelper(photoMatrix, coordinator);
		touchDragger.setListener(this);
		// Submitting here makes the coordinator's matrix match the start position before any
		// touch.
		layers.submitPositionMatrix(photoMatrix);
	}

	/**
	 * Every finished step is submitted, but the snap-back animation starts only on ACTION_UP with
	 * an out-of-bounds matrix.
	 */
	private void onTouchFinished(MotionEvent event) {
		layers.invalidateView();
		boolean ok = layers.submitPositionMatrix(photoMatrix);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!ok) {
				RectF imageBounds = layers.getPhotoRect();
				animateToRect(imageBounds);
			}
		}
	}

	@Override
	public void onMoved() {
		if (listener != null) {
			listener.onPhotoMoved();
		}
	}

	public void animateToRect(RectF imageBounds) {
		if (imageBounds == null) {
			return;
		}
		// The animation maps the unrotated bitmap rectangle from its current mapped bounds to the
		// target rectangle.
		RectF viewport = new RectF(0, 0, photo.getWidth(), photo.getHeight());
		RectF imageBounds1 = new RectF();
		photoMatrix.mapRect(imageBounds1, viewport);
		RectAnimation animation = new RectAnimation(viewport, imageBounds1, imageBounds);
		layers.startAnimation(animation);
	}

	public void drawPhoto(Canvas canvas) {
		canvas.drawBitmap(photo, photoMatrix, null);
	}

	/**
	 * Returns true when the scale detector consumed the event or the event resumed a paused drag;
	 * a drag result alone gives false.
	 */
	public boolean handleTouch(MotionEvent event) {
		boolean isScaling = scaleDetector.onTouchEvent(event);
		// The first event after a pinch only resumes the paused drag and is not passed on to the
		// dragger.
		if (scaleEnded) {
			touchDragger.resume(event);
			scaleEnded = false;
			return true;
		}
		if (!scaleDetector.isInProgress()) {
			if (touchDragger.onTouchEvent(event)) {
                onTouchFinished(event);
            }
		} else if (touchDragger.isActive()){
			//can continue on scale done
			touchDragger.pause();
		}
		if (isScaling) {
            onTouchFinished(event);
            return true;
        }
		return false;
	}

	public void setListener(PhotoLayerListener listener) {
		this.listener = listener;
	}

	public interface PhotoLayerListener {
		void onPhotoMoved();

		void onPhotoScaling();
	}

	private class GestureHandler extends SwipeDetector.NoOpListener {
		private float lastFocusX = 0;
		private float lastFocusY = 0;
		private Matrix startMatrix = new Matrix();
		private Matrix tempMatrix = new Matrix();

	}

	/**
	 * Interpolates the photo's mapped rectangle from start to target over 300 ms, rebuilding the
	 * matrix each frame as a scale-and-translate mapping with CENTER fit, which keeps the aspect
	 * ratio.
	 */
	private class RectAnimation extends Animation {
		private final RectF source = new RectF();
		private final RectF start = new RectF();
		private final RectF target = new RectF();
		private final RectF current = new RectF();


		private RectAnimation(RectF source, RectF start, RectF target) {
			this.source.set(source);
			this.start.set(start);
			this.target.set(target);
			setDuration(300);
			setInterpolator(new AccelerateDecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			RectUtils.interpolateRect(current, interpolatedTime, start, target);
			photoMatrix.setRectToRect(source, current, Matrix.ScaleToFit.CENTER);
			// Each frame is submitted so the coordinator's matrix and inverse follow the
			// animation.
			layers.submitPositionMatrix(photoMatrix);
			layers.invalidateView();
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private float lastFocusX = 0;
		private float lastFocusY = 0;

		private Matrix scaleMatrix = new Matrix();
		private Matrix candidateMatrix = new Matrix();

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (listener != null) {
				listener.onPhotoScaling();
			}
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

			scaleMatrix.reset();
			scaleMatrix.postTranslate(-focusX, -focusY);
			scaleMatrix.postScale(scaleFactor, scaleFactor);

            float panned_x = focusX - lastFocusX;
            float panned_y = focusY - lastFocusY;

			scaleMatrix.postTranslate(focusX+panned_x, focusY+panned_y);
			candidateMatrix.set(photoMatrix);
			candidateMatrix.postConcat(scaleMatrix);

			boolean positionOk = layers.isPositionOk(candidateMatrix);

			if (!positionOk) {
				//constrain scale and then handle translate
				scaleMatrix.reset();
				scaleMatrix.postTranslate(-focusX, -focusY);
				scaleMatrix.postScale(scaleFactor, scaleFactor);

				scaleMatrix.postTranslate(focusX, focusY);

				Matrix constrained = layers.constrainScale(scaleMatrix);
				if (constrained != null) {
					constrained.postTranslate(panned_x, panned_y);
					// A null from constrainPosition skips this step without updating the last
					// focus.
					if (layers.constrainPosition(constrained) == null) {
						return true;
					}
					photoMatrix.postConcat(constrained);
				}

			} else {
				//we can just matrix as is
				photoMatrix.postConcat(scaleMatrix);
			}



			lastFocusX = focusX;
			lastFocusY = focusY;

			// Returning true tells ScaleGestureDetector the event was handled, so the next factor
			// is measured from this event.
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
            ValdeRoLog.info("PhotoLayer::ScaleListener", "onScaleBegin: detector=%s", detector);
			// Seeding the last focus here makes the first pan of a pinch zero.
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			ValdeRoLog.info("PhotoLayer::ScaleListener", "onScaleEnd:");
			// The flag makes handleTouch resume the paused drag on the next event.
			scaleEnded = true;
		}
	}
}
