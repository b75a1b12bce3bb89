/*
 * Draws a filled frame of four rectangles around a scaled preview of a source bitmap, and reports
 * how much of the inner area the preview leaves unused. The constructor renders the preview once
 * through a matrix that fits the source inside the inner area. It then lays out the frame
 * rectangles from the bounds. getCropPadding reads that same matrix and those rectangles, so it
 * relies on both constructor steps having run.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.gl.PointF2;

import rs.lib.util.DisplayUtil;

import yo.app.R;

public class CropFrameDrawable extends Drawable {
    private final Paint framePaint;
    private final LayersCoordinator cropModel;
    private final Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private Canvas canvas;
    private final int frameWidth;
    private final int bottomMargin;
    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private float footerHeight;
    /**
     * Full size of the source bitmap. The matrix maps it into viewRect, the preview area, and both
     * are kept so getCropPadding can measure the mapped source later.
     */
    private RectF sourceRect;
    private Matrix matrix;
    private final RectF viewRect;
    private final boolean compact;
    private final int mode;

    public CropFrameDrawable(Context context, LayersCoordinator model, int mode, Bitmap sourceBitmap, Rect initialBounds) {
        int frameColor = ContextCompat.getColor(context, R.color.crop_preview_frame_color);

        // Bounds are set first because updateRects sizes every rectangle from getBounds().
        setBounds(initialBounds);
        compact = DisplayUtil.isTablet(context);
        framePaint = new Paint();
        framePaint.setColor(frameColor);
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setAntiAlias(true);
        frameWidth = model.getPadding();
        bottomMargin = model.getHudHeight();
        leftRect = new Rect(0, 0, frameWidth, frameWidth);
        topRect = new Rect(0, 0, frameWidth, frameWidth);
        rightRect = new Rect(frameWidth, 0, frameWidth, frameWidth);
        bottomRect = new Rect(frameWidth, 0, frameWidth, frameWidth);
        this.cropModel = model;
        this.mode = mode;
        this.sourceBitmap = sourceBitmap;
        sourceRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        matrix = new Matrix();
        viewRect = new RectF();
        // Converts a fixed dp length to pixels. It is used only by the mode 2 branch of
        // getCropPadding.
        footerHeight = context.getResources().getDisplayMetrics().density * 54.85f;
        updatePreview();
        updateRects();
    }

    /**
     * Left and right strips span the full height and are frameWidth wide. The top strip sits
     * between them and is frameWidth high, and the bottom strip sits between them and is
     * bottomMargin high. Example: bounds 1080x1920, frameWidth 20 and bottomMargin 200 give a
     * bottom strip of 20..1060 by 1720..1920.
     */
    private void updateRects() {
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = frameWidth;
        leftRect.bottom = getBounds().height();

        topRect.left = frameWidth;
        topRect.top = 0;
        topRect.right = getBounds().width() - frameWidth;
        topRect.bottom = frameWidth;

        rightRect.left = getBounds().width() - frameWidth;
        rightRect.top = 0;
        rightRect.bottom = getBounds().height();
        rightRect.right = getBounds().width();

        bottomRect.left = frameWidth;
        bottomRect.top = getBounds().height() - bottomMargin;
        bottomRect.right = getBounds().width() - frameWidth;
        bottomRect.bottom = getBounds().height();
    }

    /**
     * Runs only once, because later calls return early once previewBitmap is set. The preview area
     * is the view size minus the side frames, the top frame and the bottom margin; for example
     * 1080x1920 gives 1040x1700.
     */
    private void updatePreview() {
        if (previewBitmap != null) {
            return;
        }
        matrix.reset();
        viewRect.left = 0;
        viewRect.top = 0;
        PointF2 viewSize = cropModel.getViewSize();
        viewRect.right = viewSize.x - frameWidth * 2;
        viewRect.bottom = viewSize.y - frameWidth - bottomMargin;

        previewBitmap = Bitmap.createBitmap((int) viewRect.width(), (int) viewRect.height(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(previewBitmap);
        canvas.drawColor(0);
        // START keeps the aspect ratio and pins the top-left corner, so spare space falls right or
        // below. For example, a 4000x3000 source scales by 0.26 to 1040x780 inside 1040x1700.
        matrix.setRectToRect(sourceRect, viewRect, Matrix.ScaleToFit.START);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
    }

    public Rect getInnerRect() {
        PointF2 viewSize = cropModel.getViewSize();
        return new Rect(frameWidth, frameWidth, (int) viewSize.x - frameWidth, (int) viewSize.y - bottomMargin);
    }

    /**
     * x is the bounds width minus both side strips. In the usual branch y is the height left under
     * the mapped source, for example 1700 - 780 = 920. For mode 2 when compact is false, y is the
     * bounds height minus the top strip, the bottom strip and the footer.
     */
    public PointF2 getCropPadding() {
        PointF2 point = new PointF2();
        if (compact || mode != 2) {
            RectF destRect = new RectF(sourceRect);
            matrix.mapRect(destRect);
            point.y = viewRect.height() - destRect.height();
        } else {
            point.y = leftRect.height() - topRect.height() - bottomRect.height() - footerHeight;
        }
        point.x = (getBounds().width() - leftRect.width() - rightRect.width());
        return point;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRect(leftRect, framePaint);
        canvas.drawRect(topRect, framePaint);
        canvas.drawRect(rightRect, framePaint);
        canvas.drawRect(bottomRect, framePaint);
        // Offset by frameWidth on both axes so the preview starts inside the left and top strips.
        canvas.drawBitmap(previewBitmap, frameWidth, frameWidth, null);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Also recycles the source bitmap passed to the constructor, so neither the caller nor draw
     * may use either bitmap afterwards.
     */
    public void recycleBitmaps() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        if (canvas != null) {
            canvas.setBitmap(null);
        }
    }

}
