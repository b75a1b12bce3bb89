/*
 * Draws a circular magnifier: a square one fifth of DeviceProfile.getMaxDimension() on a side,
 * showing the source bitmap around the set position, rotated and scaled about its center, with a
 * border and an optional crosshair. Each draw renders into a reused buffer through
 * renderMagnifier, then drawMagnifier places it at the margin on the left or right edge under the
 * transform matrix. The setters only store state, and nothing changes on screen until draw runs
 * again. After recycleBuffer, draw does nothing.
 */
package ui.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import app.core.DeviceProfile;

import yo.valdero.ui.ValdeRoLog;

public class MagnifyGlassDrawable extends Drawable {
	private final int size = DeviceProfile.getMaxDimension() / 5;
	/**
	 * Integer division happens before the float conversion: a size of 401 gives a radius of 200.0.
	 */
	private final float radius = size / 2;
	private final Paint paint = new Paint();
	private final Paint maskPaint;
	private final Paint borderPaint;
	private final Paint bitmapPaint;
	/**
	 * Allocated once in the constructor and set to null by recycleBuffer.
	 */
	private Bitmap bufferBitmap;
	private final Canvas bufferCanvas;
	private float positionX;
	private float positionY;
	private Bitmap sourceBitmap;
	private int rotation;
	private float scale;
	private int margin;
	private float offsetX;
	private float offsetY;
	private boolean showCenter;
	private boolean alignRight;
	private Matrix transform;

	public MagnifyGlassDrawable() {
		paint.setAntiAlias(true);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setStrokeWidth(1f);
		maskPaint.setColor(Color.WHITE);
		maskPaint.setStyle(Paint.Style.FILL);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(false);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		// SRC_IN keeps source pixels only where the circle mask already has alpha, which clips the
		// bitmap to the circle.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		bufferBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(bufferBitmap);
	}

	private Bitmap renderMagnifier(Bitmap bitmap) {
		if (bufferBitmap == null) {
			return null;
		}

		// The buffer is cleared to transparent on each frame so that nothing from the previous
		// frame remains.
		bufferBitmap.eraseColor(0);
		// circular mask; the source is then drawn into it with SRC_IN
		bufferCanvas.drawCircle(radius, radius, radius, maskPaint);
		Matrix localMatrix = new Matrix();
		// Rotation is applied first and then scale, both about the buffer center; a scale above 1
		// magnifies.
		localMatrix.setRotate(rotation, radius, radius);
		localMatrix.postScale(scale, scale, radius, radius);
		float f1 = positionX - offsetX;
		float f2 = positionY - offsetY;
		bufferCanvas.save();
		bufferCanvas.concat(localMatrix);
		// Shifts the source so the point (positionX - offsetX, positionY - offsetY) lands at the
		// center. Example: position 500,300, offset 100,0 and radius 200 draw the bitmap at
		// -200,-100, which puts source pixel 400,300 at the center.
		bufferCanvas.drawBitmap(bitmap, -(f1 - radius), -(f2 - radius), bitmapPaint);
		bufferCanvas.restore();
		// The border is drawn after restore with borderPaint, so it is neither clipped nor
		// rotated.
		bufferCanvas.drawCircle(radius, radius, radius, borderPaint);
		return bufferBitmap;
	}

	private void drawMagnifier(Canvas canvas, float x, float y, Bitmap bitmap) {
		canvas.save();
		canvas.concat(transform);
		canvas.drawBitmap(bitmap, x, y, null);
		if (showCenter) {
			float offsetX = x + (bitmap.getWidth() / 2f);
			float offsetY = y + (bitmap.getHeight() / 2f);
			// Each crosshair arm reaches one tenth of size from the center, inside the transformed
			// space.
			float delta = size / 10f;
			canvas.drawLine(offsetX, offsetY - delta, offsetX, offsetY + delta, borderPaint);
			canvas.drawLine(offsetX - delta, offsetY, offsetX + delta, offsetY, borderPaint);
		}
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		// Reports opaque although the area outside the circle is transparent.
		return PixelFormat.OPAQUE;
	}

	/**
	 * Alpha and color filters have no effect on this drawable.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	public void setPosition(float positionX, float positionY) {
		this.positionX = positionX;
		this.positionY = positionY;
	}

	public void recycleBuffer() {
		if (bufferBitmap != null) {
			bufferBitmap.recycle();
			bufferBitmap = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = renderMagnifier(sourceBitmap);
		if (bitmap == null) {
			return;
		}
		int x = margin;
		if (alignRight) {
			// Right alignment keeps the same margin from the right edge.
			x = canvas.getWidth() - margin - bitmap.getWidth();
		}
		drawMagnifier(canvas, x, margin, bitmap);
	}

	public void setShowCenter(boolean show) {
		showCenter = show;
	}

	public void setBorderWidth(int width) {
		borderPaint.setStrokeWidth(width);
	}

	public void setTransform(Matrix matrix) {
		transform = matrix;
	}

	public void setSourceBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setRotation(int r) {
		rotation = r;
	}

	public void setAlignRight(boolean alignRight) {
		this.alignRight = alignRight;
	}

	public void setScale(float s) {
		ValdeRoLog.info("MagnifyGlassDrawable", "setScale: scale=%f", s);
		scale = s;
	}
}
