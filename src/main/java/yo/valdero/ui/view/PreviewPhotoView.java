/*
 * Shows a photo scaled to fit the view and lets the user drag a horizon line over it. The horizon
 * is stored as a y coordinate in photo pixels. photoMatrix maps photo pixels to view pixels, and
 * its inverse maps touches back; both are rebuilt whenever the photo or the view size changes. The
 * area below the horizon is tinted with a multiply fill, and a bubble handle is drawn on the line.
 * Level changes reach the HorizonLevelListener with approved false during drags or resizes, and
 * with approved true when the finger lifts.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import yo.valdero.ui.RectUtils;
import yo.valdero.ui.ValdeRoLog;
import yo.app.R;

public class PreviewPhotoView extends View {

    public interface HorizonLevelListener {
        /**
         * approved is true only for the event sent when a drag ends; it is false for changes made
         * while dragging, set in code, or caused by a resize.
         */
        void onHorizonLevelChanged(float newLevel, boolean approved);
    }

    public interface ResizeListener {
        void onResize();
    }

    private boolean dragging = false;

    private Drawable horizonDrawable;
    /**
     * The smallest y the horizon may take while dragging, in view pixels; it includes half the
     * bubble height so the whole bubble stays below the limit.
     */
    private int horizonThreshold;
    private Paint fillPaint;
    private Paint photoPaint;
    /**
     * Horizon y in photo pixels; -1 means no horizon, which hides the tint and bubble and makes
     * the view ignore touches.
     */
    private float horizonLevel = -1;
    /**
     * Set once a drag moves the level, and kept until setHorizonLevelChanged clears it.
     */
    private boolean horizonChanged;

    private Bitmap photo;
    private RectF photoRect;
    private Matrix photoMatrix;
    private HorizonLevelListener horizonLevelListener;
    private ResizeListener resizeListener;

    private Matrix inversePhotoMatrix;
    /**
     * Scratch pair reused for point mapping, so touches and draws need no new array.
     */
    private float[] pointBuffer = new float[2];
    private float baseOffset = 0;
    private Insets insets;


    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);

        horizonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
        horizonThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold);
        // Example: a 40 px threshold with a 24 px tall bubble gives 52.
        horizonThreshold += horizonDrawable.getIntrinsicHeight() / 2;
    }

    private boolean isOutsideInsets(MotionEvent event) {
        if (insets == null) {
            return false;
        }
        // Checked only on Android Q and later; the raw screen x is compared with the left inset
        // and with the view width minus the right inset.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (Math.round(event.getRawX()) <= insets.left ||
                Math.round(event.getRawX()) >= this.getWidth() - insets.right))
            return true;
        return false;
    }

    private void updatePhotoMatrix() {
        ValdeRoLog.info("PreviewPhotoView", "reconfigure");
        // Without a photo, the previous matrix and rect stay as they were.
        if (photo == null) {
            ValdeRoLog.info("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }
        photoMatrix = new Matrix();
        // RectUtils.setFitMatrix fills photoMatrix from the photo size and the view bounds;
        // photoRect then holds the photo's bounds in view pixels, and the inverse matrix serves
        // touch mapping.
        RectUtils.setFitMatrix(photo.getWidth(), photo.getHeight(), new Rect(0, 0, getWidth(), getHeight()), photoMatrix);
        photoRect = new RectF(0.f, 0.f, photo.getWidth(), photo.getHeight());
        photoMatrix.mapRect(photoRect);
        inversePhotoMatrix = new Matrix();
        photoMatrix.invert(inversePhotoMatrix);
    }

    private float getMaxHorizonPosition() {
        // Picks whichever line is lower on screen; for example, a photo top of 100 and a threshold
        // of 52 give 100, so the horizon stays below both.
        return photoRect.top > horizonThreshold ? photoRect.top : horizonThreshold;
    }

    /**
     * Map image level to y-position of view
     */
    public float mapLevelToY(float level) {
        if (photo == null) return 0;
        // Maps the point at the photo's horizontal centre and uses only the y result; photoMatrix
        // must already have been built.
        pointBuffer[0] = photo.getWidth() / 2;
        pointBuffer[1] = level;
        photoMatrix.mapPoints(pointBuffer);
        return pointBuffer[1];
    }

    public boolean isHorizonChanged() {
        return horizonChanged;
    }

    public void clearPhoto() {
        // Only drops the bitmap reference; the matrix and rect stay, and no redraw is requested.
        photo = null;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public float getThumbVerticalPosition() {
        return mapLevelToY(horizonLevel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (photo == null) {
            return;
        }

        canvas.save();

        // Drawing through photoMatrix places the bitmap at its fitted position and scale; restore
        // returns to view coordinates for the overlay below.
        canvas.concat(photoMatrix);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        canvas.restore();

        if (horizonLevel != -1) {
            int thumbY = (int) getThumbVerticalPosition();
            // Tints everything from the horizon line to the bottom of the view with the multiply
            // fill.
            canvas.drawRect(0, thumbY, getWidth(), getHeight(), fillPaint);

            int handleHeight = horizonDrawable.getIntrinsicHeight();
            int handleWidth = horizonDrawable.getIntrinsicWidth();
            // Centres the bubble horizontally and vertically on the horizon line.
            horizonDrawable.setBounds((getWidth() - handleWidth) / 2, thumbY - handleHeight / 2, (getWidth() + handleWidth) / 2, thumbY + handleHeight / 2);
            horizonDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ValdeRoLog.info("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h);
        // The fit depends on the view size, so the matrix is rebuilt before the listeners read the
        // new positions.
        updatePhotoMatrix();
        if (horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(horizonLevel, false);
        }
        if (resizeListener != null) {
            resizeListener.onResize();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (horizonLevel == -1) {
            return false;
        }

        // Ignore touches on the left and right inset edges of the screen.
        if (isOutsideInsets(event)) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            float newY = event.getY();
            float maxY = getMaxHorizonPosition();
            // Touches at or above the limit snap to it; with a limit of 100, a touch at y 30 gives
            // 100.
            if (maxY != -1f && event.getY() <= maxY) {
                newY = maxY;
            } else if (event.getY() < 0f) {
                newY = 0f;
            } else if (event.getY() >= this.getHeight()) {
                newY = this.getHeight();
            }

            // Keep the horizon inside the photo
            if (newY < photoRect.top) {
                newY = photoRect.top;
            } else if (newY > photoRect.bottom) {
                newY = photoRect.bottom;
            }
            pointBuffer[0] = this.getWidth() / 2f;
            pointBuffer[1] = newY;
            // Converts the view y back into photo pixels; the x result is discarded.
            inversePhotoMatrix.mapPoints(pointBuffer);

            float newLevel = pointBuffer[1];

            if (newLevel != horizonLevel) {
                if (!horizonChanged) {
                    horizonChanged = true;
                }
            }
            // The listener is notified, with approved false, only when the level actually moves.
            setHorizonLevel(newLevel);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ValdeRoLog.info("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            if (dragging) {
                // The level is unchanged here, so this sends no extra event; the listener then
                // gets the final level with approved true.
                setHorizonLevel(horizonLevel);
                horizonLevelListener.onHorizonLevelChanged(horizonLevel, true);
            }
            return true;
        }
        return false;
    }

    public void setColorFilter(LightingColorFilter colorFilter) {
        photoPaint.setColorFilter(colorFilter);
        invalidate();
    }

    public void setHorizonLevel(float horizonLevel) {
        boolean horizonLevelChanged = horizonLevel != this.horizonLevel;
        this.horizonLevel = horizonLevel;

        if (horizonLevelChanged && horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(horizonLevel, false);
        }
        invalidate();
    }

    public void setHorizonLevelChanged(boolean horizonChanged) {
        this.horizonChanged = horizonChanged;
    }

    public void setHorizonLevelListener(HorizonLevelListener horizonLevelListener) {
        this.horizonLevelListener = horizonLevelListener;
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    public void setMaxHorizonThreshold(int bottomLimitForHorizon) {
        // Adds the same half-bubble offset as initPaints, so the argument is the limit for the
        // line itself.
        this.horizonThreshold = bottomLimitForHorizon + horizonDrawable.getIntrinsicHeight() / 2;
        invalidate();
    }

    public void setPhoto(Bitmap photo) {
        ValdeRoLog.info("PreviewPhotoView", "setPhoto: w=%d, h=%d", photo.getWidth(), photo.getHeight());
        this.photo = photo;
        // Rebuilds the fit for the new photo size; onSizeChanged rebuilds it again once the view
        // has its size.
        updatePhotoMatrix();
        invalidate();
    }

    public void setResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

}
