/*
 * Geometry for fitting an image into a view: growing a rectangle to cover a parent while keeping
 * its aspect ratio, building scale-to-width matrices, optionally after a rotation, and blending
 * two rectangles. The matrix builders only post-apply to the Matrix passed in.
 */
package yo.valdero.ui;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import yo.valdero.graphics.RotationHelper;

public final class RectUtils {

	/**
	 * Only grows: a side shorter than the parent's gives a negative off, and inset by a negative
	 * amount widens both axes in proportion. For example, 50×25 inside 100×100 becomes 100×50,
	 * then 200×100, and any edge gap is then closed by shifting.
	 */
	public static void fitInside(RectF displayedRect, RectF parentRect) {
		float proportion = displayedRect.width() / displayedRect.height();
		if (displayedRect.width() < parentRect.width()) {
			float off = (displayedRect.width() - parentRect.width());
			displayedRect.inset(off / 2, off / proportion / 2);
		}
		if (displayedRect.height() < parentRect.height()) {
			float off = (displayedRect.height() - parentRect.height());
			displayedRect.inset(off * proportion / 2, off / 2);
		}
		if (displayedRect.width() >= parentRect.width() && displayedRect.height() >= parentRect.height()) {
			if (displayedRect.left > parentRect.left) displayedRect.offsetTo(parentRect.left, displayedRect.top);
			if (displayedRect.top > parentRect.top) displayedRect.offsetTo(displayedRect.left, parentRect.top);
			if (displayedRect.right < parentRect.right) displayedRect.offset(parentRect.right - displayedRect.right, 0);
			if (displayedRect.bottom < parentRect.bottom) displayedRect.offset(0, parentRect.bottom - displayedRect.bottom);
		}
	}

	public static void setRotatedFitMatrix(int sourceWidth, int sourceHeight, Rect targetRect, int angleShift, Matrix transform) {

		RotationHelper.applyRotation(transform, angleShift, sourceWidth, sourceHeight);
		// Angles such as 90 or 270 give an odd quotient, so width and height swap before fitting.
		if (angleShift / 90 % 2 != 0) {
			int swap = sourceHeight;
			sourceHeight = sourceWidth;
			sourceWidth = swap;
		}
		float scale = ((float) targetRect.width() / (float) sourceWidth);
		float x = targetRect.left;
		// Bottom-aligns the result: a 200×100 source into target (0,0,400,300) gives scale 2 and y
		// = 300 − 200 = 100.
		float y = targetRect.top + targetRect.height() - scale * sourceHeight;
		transform.postScale(scale, scale);
		transform.postTranslate(x, y);
	}

	public static void setFitMatrix(int sourceWidth, int sourceHeight, Rect targetRect, Matrix transform) {
		float scale = ((float) targetRect.width() / (float) sourceWidth);
		float x = targetRect.left;
		float y = targetRect.top + targetRect.height() - scale * sourceHeight;
		transform.postScale(scale, scale);
		transform.postTranslate(x, y);
	}

	public static void setCenteredRotatedMatrix(int sourceWidth, int sourceHeight, Rect targetRect, Matrix transform, int angle) {
		RotationHelper.applyRotation(transform, angle, sourceWidth, sourceHeight);
		if(angle / 90 % 2 != 0) {
			int swap = sourceHeight;
			sourceHeight = sourceWidth;
			sourceWidth = swap;
		}
		float scale = ((float) targetRect.width() / (float) sourceWidth);
		float x = targetRect.left;
		// Centres vertically instead, so the same 200×100 into 400×300 gives y = 150 − 100 = 50.
		float y = targetRect.top + targetRect.height() / 2 - (scale * sourceHeight / 2);
		transform.postScale(scale, scale);
		transform.postTranslate(x, y);
	}

	/**
	 * Linear blend of each edge: t 0 gives r0, t 1 gives r1, and t 0.25 between left 0 and left
	 * 100 gives 25.
	 */
	public static void interpolateRect(RectF result, float t, RectF r0, RectF r1) {

		result.left = r0.left * (1 - t) + r1.left * t;
		result.top = r0.top * (1 - t) + r1.top * t;
		result.right = r0.right * (1 - t) + r1.right * t;
		result.bottom = r0.bottom * (1 - t) + r1.bottom * t;
	}

}
