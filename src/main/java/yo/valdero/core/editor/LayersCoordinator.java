/*
 * Holds the geometry shared by the crop view and the photo layer: the view size, the crop frame
 * (the view inset by padding on three sides and by the HUD height at the bottom), the bitmap size,
 * and the current photo matrix with its inverse. PhotoLayer submits each new matrix through
 * submitPositionMatrix and uses isPositionOk, constrainScale and constrainPosition to keep the
 * photo covering the frame. CropImageView reads back the crop rectangle, pivot and scale in bitmap
 * or full-resolution photo terms, corrected for rotation and realPhotoSampleSize. An animation
 * listener drives the animating flag that the view checks before accepting touches.
 */
package yo.valdero.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import app.gl.PointF2;
import util.DensityUtils;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.graphics.RotationHelper;
import yo.valdero.ui.RectUtils;
import yo.valdero.ui.ValdeRoLog;

/**
 * Coordinates layers interaction.
 *
 * Keeps current crop values
 * Constrains scale and translate operation
 */
public class LayersCoordinator {

	private final static String TAG = "LayersCoordinator";
	private final View view;
	/**
	 * Five millimetres in pixels; insets the frame on the top, left and right.
	 */
	private final int padding;
	/**
	 * Ten millimetres in pixels; the photo's top edge may sit at most this far above the frame
	 * bottom.
	 */
	private final int bottomLimit;
	private final Rect frameRect = new Rect();

	private int viewWidth;
	private int viewHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private int hudHeight;
	/**
	 * Holds the content size from the frame drawable's crop padding; getStartPhotoMatrix divides
	 * by its x, so it must be set before that call when orientation info is present.
	 */
	private PointF2 viewSize;
    private LandscapeManifest.OrientationInfo orientationInfo;

	/**
	 * Scratch matrix for constrainScale; mapPhotoBoundsWith overwrites it on every call.
	 */
	private Matrix savedPhotoMatrix = new Matrix();

	private Matrix tempMatrix = new Matrix();

    /**
     * Last result of submitPositionMatrix, kept only to log when validity changes.
     */
    private boolean positionOk;
	/**
	 * Current photo transform in view pixels; inverseMatrix is kept in step with it by
	 * setPhotoMatrix.
	 */
	private final Matrix photoMatrix = new Matrix();
	private final Matrix inverseMatrix = new Matrix();
    private final Rect photoBoundsRect = new Rect();
    private final RectF frameRectF = new RectF();
    private final RectF photoBounds = new RectF();
	private final RectF photoViewport = new RectF();
	private CoordinatorLayer photoLayer;
	private boolean animating;
	private int rotation;
	/**
	 * 1 means the displayed bitmap is the real photo; larger values mean the real photo is that
	 * many times bigger per side.
	 */
	private int realPhotoSampleSize = 1;

	/**
	 * viewWidth and viewHeight are still 0 here, so the first frame is degenerate until
	 * setViewSize replaces it.
	 */
	public LayersCoordinator(final View view) {
		this.view = view;
		//todo: convert it to dp
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, view.getContext().getResources().getDisplayMetrics());
		int buttonHeight = view.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		// HUD height is 48 dp plus two content margins; the frame's bottom sits this far above the
		// view bottom.
		hudHeight = DensityUtils.dpToPxInt(view.getContext(), 48) + buttonHeight*2;
		bottomLimit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, view.getContext().getResources().getDisplayMetrics());

		setFrameRect(computeFrame());
	}

	private void setPhotoMatrix(Matrix newMatrix) {
		photoMatrix.set(newMatrix);
		// Matrix.invert leaves inverseMatrix unchanged and returns false when the matrix cannot be
		// inverted.
		photoMatrix.invert(inverseMatrix);
	}

	/**
	 * Maps the full bitmap rectangle through the current photoMatrix field into destValue.
	 */
	private void mapPhotoBounds(Matrix matrix, RectF destValue) {
		destValue.set(0, 0, bitmapWidth, bitmapHeight);
		photoMatrix.mapRect(destValue);
	}

	/**
	 * Gives where the bitmap would land if newMatrix were post-concatenated onto photoMatrix,
	 * without changing photoMatrix; tempMatrix is overwritten.
	 */
	private void mapPhotoBoundsWith(final Matrix photoMatrix, Matrix tempMatrix, Matrix newMatrix, RectF destValue) {
		destValue.set(0, 0, bitmapWidth, bitmapHeight);
		tempMatrix.reset();
		tempMatrix.set(photoMatrix);
		tempMatrix.postConcat(newMatrix);

		tempMatrix.mapRect(destValue);
	}

	public void setViewSize(int w, int h){
		ValdeRoLog.info(TAG, "setViewSize: width=%d, height=%d", w, h);
        viewWidth = w;
        viewHeight = h;
        Rect value = computeFrame();
        setFrameRect(value);
	}

	public void setContentSize(PointF2 contentSize) {
		this.viewSize = contentSize;
	}

	public void startAnimation(Animation animation) {
		animation.setAnimationListener(new AnimationStateListener());
		view.startAnimation(animation);
	}

	/**
	 * The matrix is adopted even when it breaks the bounds; the return value lets the caller
	 * animate back when a touch ends.
	 */
	public boolean submitPositionMatrix(Matrix matrix) {
		setPhotoMatrix(matrix);
		boolean positionMatrixOk = isPositionOk(matrix);
		if (positionOk != positionMatrixOk) {
			ValdeRoLog.info(TAG, "submitPositionMatrix: positionMatrixOk=%b", positionMatrixOk);
		}
        positionOk = positionMatrixOk;
		return positionMatrixOk;
	}

	/**
	 * Transforms the length along base scale.
	 * @param length length to transform
	 * @return transformed length
	 */
	public float toScreenLength(float length) {
		// Example: base scale 0.5 and sample size 2 turn a length of 100 into 100.
		return length * getBaseScale() * realPhotoSampleSize;
	}

	public int getHudHeight() {
		return hudHeight;
	}

	/**
	 * Adjusts a delta matrix, meant to be post-concatenated onto the current photo matrix, in
	 * place and returns it. Vertical rules come first: no gap below the frame bottom, and a top no
	 * lower than frame bottom minus bottomLimit. Then a side gap is closed. Bounds are remapped
	 * after each translation so later checks see the moved photo.
	 */
	public Matrix constrainPosition(Matrix matrix) {
		RectF photoRect = photoBounds;
		RectF imageRect = photoViewport;

		mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
		mapPhotoBounds(photoMatrix, imageRect);
		//requirements
		//1. There must be no gap below
		if (photoRect.bottom < frameRectF.bottom) {
			// Example: photo bottom 1700 with frame bottom 1720 shifts the photo down by 20.
			matrix.postTranslate(0, frameRectF.bottom - photoRect.bottom);
			mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
		}
		float maxTop = frameRectF.bottom-bottomLimit;
		if (photoRect.top > maxTop) {
			matrix.postTranslate(0, -(photoRect.top - maxTop));
			mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
		}

		//2. There also must be no gap to sides
		float moveLeft = 0;
		float moveRight = 0;
		// When the photo is narrower than the frame, both flags are true and only the left gap is
		// closed.
		boolean fillDeficit = photoRect.left > frameRectF.left;
		boolean farFromRight = photoRect.right < frameRectF.right;
		boolean fillsCrop = fillDeficit || farFromRight;
		if (fillsCrop) {//there is a gap on at least one side
			if (fillDeficit) {
				// Example: photo left 40 and frame left 30 give moveLeft = -10.
				moveLeft = -(photoRect.left - frameRectF.left);
				matrix.postTranslate(moveLeft, 0);
				mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
			} else if (farFromRight) {
				moveRight = frameRectF.right - photoRect.right;
				matrix.postTranslate(moveRight, 0);
				mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
			} else {
				//we do not expect this case
				return null;
			}
			mapPhotoBoundsWith(photoMatrix, tempMatrix, matrix, photoRect);
		}

		return matrix;
	}

	/**
	 * @param matrix transformation matrix to be constrained
	 * Following rule is applied:
	 * the photo cannot become narrower than the frame
	 * @return constrained matrix, or null if the photo cannot shrink any more
	 */
	public Matrix constrainScale(Matrix matrix) {
		RectF photoRect = photoBounds;
		RectF imageRect = photoViewport;

		mapPhotoBounds(photoMatrix, imageRect);
		mapPhotoBoundsWith(photoMatrix, savedPhotoMatrix, matrix, photoRect);
		boolean tryingToShrinkWidth = photoRect.width() < imageRect.width();
		if (tryingToShrinkWidth) {
			// Widths are rounded so a photo already matching the frame counts as equal despite
			// float error.
			if (Math.round(imageRect.width()) <=
					Math.round(frameRectF.width())) {
				return null; // no more can shrink
			}
			if (photoRect.width() < frameRectF.width()) {
				float moveX = frameRectF.width()/photoRect.width();
				matrix.postScale(moveX, moveX);
				mapPhotoBoundsWith(photoMatrix, savedPhotoMatrix, matrix, photoRect);
			}
		}
		return matrix;
	}

	/**
	 * Inverts the photo matrix and maps the frame from view pixels into bitmap pixels, rounding to
	 * whole pixels. Example: with a plain 2× scale at offset 0, frame (30, 30, 1050, 1720) gives
	 * (15, 15, 525, 860).
	 */
	public Rect getCropRect() {
        Matrix photoInverse = new Matrix();
		photoMatrix.invert(photoInverse);
		RectF rectF = new RectF(frameRect);
		photoInverse.mapRect(rectF);
		Rect rect = new Rect();
		rectF.round(rect);

		return rect;
	}

	public int getPadding() {
		return padding;
	}

    /**
     * Uses the cached inverseMatrix, so it reflects the last matrix passed to setPhotoMatrix.
     */
    public RectF getFrameInPhoto() {
        RectF frameInPhoto = new RectF();
        frameInPhoto.set(frameRect);
        inverseMatrix.mapRect(frameInPhoto);
        return frameInPhoto;
    }

	/**
	 * Find point of frame's bottom and horizontal center in realPhoto bounds,
	 * usually image's bottom, where it touches the hud
	 * @return bottom center in realPhoto bounds
	 */
	public PointF getPhotoPivot() {
        RectF photoPos = getFrameInPhoto();
        // The unrotated case takes the frame's horizontal centre and bottom in bitmap pixels; the
        // branches below replace it for 90, 180 and 270.
        PointF pivot = new PointF(Math.round(photoPos.left)+Math.round(photoPos.width()/2), Math.round(photoPos.bottom));
		//compensate for rotation
		if (rotation == 90) {
			// At 90 degrees the frame's vertical centre, mirrored against bitmapHeight, gives x
			// and its right edge gives y.
			pivot.x = bitmapHeight - (photoPos.top + photoPos.height() / 2.0f);
			pivot.y = photoPos.right;
		} else if (rotation == 270) {
            pivot.x = photoPos.top + photoPos.height() / 2.0f;
            pivot.y = bitmapWidth - photoPos.left;
        } else if (rotation == 180) {
			pivot.x = bitmapWidth - (photoPos.left + photoPos.width() / 2.0f);
			pivot.y = bitmapHeight - photoPos.top;
		}

		if (realPhotoSampleSize > 1) {// compensate for sample size, since realPhoto is larger and pivot bounds to real photo
			// Example: sample size 2 turns a pivot of (300, 500) into (600, 1000) on the real
			// photo.
			pivot.x = pivot.x*realPhotoSampleSize;
			pivot.y = pivot.y*realPhotoSampleSize;
		}
        ValdeRoLog.info(TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", pivot, realPhotoSampleSize);
		return pivot;
	}

	public float getPhotoScale() {
		// Example: base scale 0.5 with sample size 4 returns 0.125.
		float scale = getBaseScale();
		ValdeRoLog.info(TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, realPhotoSampleSize);
		if (realPhotoSampleSize > 1) {
			scale = scale/ realPhotoSampleSize;
		}
		return scale;
	}

	/**
	 * Bitmap width divided by its displayed extent. Example: a 2000-pixel-wide bitmap shown 1000
	 * pixels wide gives 2.
	 */
	public float getBaseScale() {
        RectF rect = new RectF(0,0,bitmapWidth,bitmapHeight);
        photoMatrix.mapRect(rect);
		// True for 90 and 270, where the bitmap's width is shown vertically, so the displayed
		// height is used.
		if ((rotation / 90) % 2 != 0) {
			return bitmapWidth/rect.height();
		}
		return bitmapWidth/rect.width();
	}

	public Rect computeFrame() {
		return new Rect(padding, padding, viewWidth - padding, viewHeight - hudHeight);
	}



	/**
	 * With orientation info, it scales so the undisclosed width, converted to sampled pixels,
	 * spans viewSize.x. If the photo would then be narrower than viewSize.x, it scales to fill
	 * instead, applies rotation, and puts the pivot at the horizontal centre on the frame bottom.
	 * Example: undisclosed width 2000 at sample 2 gives 1000, and viewSize.x 500 gives scale 0.5.
	 * An 800-pixel bitmap would then be 400 wide, so the scale becomes 0.625. Without info, the
	 * rotated bitmap is fitted into the frame.
	 */
	public Matrix getStartPhotoMatrix() {
		Matrix matrix = new Matrix();
		if (orientationInfo != null) {
			float unDisclosedPhotoWidth = orientationInfo.getUndisclosedSize().x/ realPhotoSampleSize;
			float unDisclosedPhotoHeight = orientationInfo.getUndisclosedSize().y/ realPhotoSampleSize;

			float scale = viewSize.x / unDisclosedPhotoWidth;
			float size;
			if ((rotation / 90) % 2 != 0) {
				size = bitmapHeight;
			} else {
				size = bitmapWidth;
			}
			float newWidth = size*scale;
			if (newWidth < viewSize.x) {
				scale = viewSize.x / size;
			}

			matrix.postScale(scale, scale);

            float pivotX = orientationInfo.getPivot().x/ realPhotoSampleSize;
            float pivotY = orientationInfo.getPivot().y/ realPhotoSampleSize;
            ValdeRoLog.info(TAG, "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedPhotoWidth=%f, unDisclosedPhotoHeight=%f", pivotX, pivotY, unDisclosedPhotoWidth, unDisclosedPhotoHeight);
            RotationHelper.applyRotation(matrix, rotation, bitmapWidth*scale, bitmapHeight *scale);
            //place in middle relative to edges of frame and bottom pos
            matrix.postTranslate(viewWidth/2f-pivotX*scale, viewHeight - pivotY*scale - hudHeight);
		} else {
			Rect rect = new Rect(padding, padding, viewWidth - padding, viewHeight - hudHeight);
			RectUtils.setRotatedFitMatrix(bitmapWidth, bitmapHeight, rect, rotation, matrix);
		}
		return matrix;
	}

	/**
	 * Gives the current photo bounds fitted inside the frame by RectUtils.fitInside, used as the
	 * animation target. It overwrites the photoBounds and photoViewport scratch rectangles.
	 */
	public RectF getPhotoRect() {
		RectF dest = new RectF();
		photoBounds.set(0, 0, bitmapWidth, bitmapHeight);
		photoMatrix.mapRect(photoBounds);
		photoViewport.set(frameRect);
		dest.set(photoBounds);
		RectUtils.fitInside(dest, photoViewport);
		return dest;
	}

	public PointF2 getViewSize() {
		return new PointF2(viewWidth, viewHeight);
	}

	public void invalidateView() {
		view.invalidate();
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Checks the same rules constrainPosition enforces, on rounded bounds: bottom not above the
	 * frame bottom, top not below frame bottom minus bottomLimit, overlapping the frame, and
	 * covering both side edges.
	 */
	public boolean isPositionOk(final Matrix matrix) {
        photoBounds.set(0, 0, bitmapWidth, bitmapHeight);

        matrix.mapRect(photoBounds);
        photoBounds.round(photoBoundsRect);
		if (photoBoundsRect.bottom < frameRect.bottom) {
			return false;
		}
        if (photoBoundsRect.top > frameRect.bottom - bottomLimit) {
            return false;
        }
		// Rect.intersect clips photoBoundsRect to the frame, so the final test holds only if the
		// photo reached or passed both side edges.
		boolean didIntersect = photoBoundsRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
		if (!didIntersect) {
			return false;
		}
        return photoBoundsRect.left <= frameRect.left && photoBoundsRect.right >= frameRect.right;
    }

    public void setBitmapSize(int width, int height){
        ValdeRoLog.info(TAG, "setBitmapSize: width=%d, height=%d", width, height);
        this.bitmapWidth = width;
        this.bitmapHeight = height;
    }

    /**
     * The int copy serves isPositionOk and getCropRect; the float copy serves the constrain
     * methods. Both are set together.
     */
    public void setFrameRect(Rect rect){
	    ValdeRoLog.warning(TAG, "setFrameRect: rect=%s", rect);
		frameRect.set(rect);
        frameRectF.set(frameRect);
    }

	public void setPhotoLayer(CoordinatorLayer photoLayer) {
		this.photoLayer = photoLayer;
	}

    public void setOrientationInfo(LandscapeManifest.OrientationInfo info) {
	    orientationInfo = info;
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        ValdeRoLog.info(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        this.realPhotoSampleSize = realPhotoSampleSize;
    }

	public void setPhotoRotation(int rotation) {
        this.rotation = rotation;
    }

	/**
	 * animating is true from the start to the end of a coordinator-started animation;
	 * CropImageView ignores touches during that time.
	 */
	private class AnimationStateListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	interface CoordinatorLayer {
	}
}
