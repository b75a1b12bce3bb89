/*
 * Shows a photo under a pan and zoom matrix and lets the user build a mask over it with marker
 * pens and a color-kill tool, with undo. The committed mask lives in resultMask and, between
 * edits, as compressed bytes in redBuffer. The color-kill controller owns a separate live mask,
 * and marker strokes are drawn into it through maskCanvas. Each touch is mapped through
 * invertedMatrix into photo coordinates and goes to the gesture controller, the stroke overlay,
 * the color-kill controller or the path controller, depending on state. Visible changes are
 * composed into drawCache, which onDraw paints through photoMatrix. setPhoto must run before
 * touches and drawing do anything, and undo runs on the color-kill controller's handler before
 * posting its finish back to the UI thread.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import yo.valdero.graphics.RotationHelper;
import yo.valdero.ui.ValdeRoLog;
import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;
import yo.app.R;
import yo.valdero.core.source.BitmapAllocationHelper;

public class DrawingView extends View {
    /**
     * Compressed bytes of the committed result mask as last saved. When it is null,
     * restoreRedBuffer leaves resultMask blank.
     */
    private byte[] redBuffer;
    /**
     * Undo history with the newest record last. performUndo removes from the end, and drawRedPaths
     * replays the path-carrying records that sit at the end.
     */
    private List<UndoRecord> undoStack;
    /**
     * Set by undo() and cleared by onColorKillDone, so a second undo is refused until the posted
     * one has finished.
     */
    private boolean undoInProgress;
    /**
     * Photo-sized layer holding resultMask with the live color-kill mask beneath it. It is drawn
     * over the photo into drawCache with bluePaint.
     */
    private Bitmap colorKillCache;
    private Canvas colorKillCacheCanvas;
    private Paint maskPaint;
    private Paint photoPaint;
    private Paint simpleKillCachePaint;
    private BrushType brushType;
    /**
     * Photo-sized composite of the photo plus the mask layer, and the only bitmap onDraw paints.
     * buildDrawCache and composeMaskPreview rebuild it.
     */
    private Bitmap drawCache;
    private Canvas drawCacheCanvas;
    private Bitmap photo;
    private int photoWidth;
    private int photoHeight;
    /**
     * Offsets subtracted from mapped touch points and added when drawCache is drawn. setPhoto
     * resets both to 0.
     */
    private int paddingY;
    private int paddingX;
    /**
     * Unrotated photo rectangle that getPhotoScale maps through photoMatrix to measure on-screen
     * size.
     */
    private RectF photoBounds;
    /**
     * Photo-to-view transform. invertedMatrix has to be recomputed after every change to it, or
     * touches map to the wrong photo pixels.
     */
    private Matrix photoMatrix;
    private Matrix invertedMatrix;
    private ScaleAndDragController gestureController;
    private ColorEraserOverlay photoRenderer;
    private EditListener editListener;
    private State state;
    private int photoRotation;
    private final PathController pathController = new PathController(this);
    /**
     * Stored and returned as given. The constructor starts it at 2.
     */
    private int colorKillerMode;
    private ColorKillController colorKillController;
    /**
     * Photo-sized working bitmap that composeMaskPreview builds the erase mask in. It is cleared
     * on each ACTION_DOWN of a marker stroke.
     */
    private Bitmap scratchMask;
    private Canvas scratchCanvas;
    /**
     * Compressed mask exactly as loaded by setPhoto, and the state resetChanges returns to. It is
     * null when the photo came without a mask.
     */
    private byte[] initialRedBuffer;
    private final int backgroundColor;
    private ColorKillUiCallback uiCallback;
    /**
     * Margins taken off the view size when setPhoto fits the photo. Changing them later has no
     * effect until the next setPhoto.
     */
    private Insets2 photoInsets;

    private class Insets2 {
        int left;
        int top;
        int right;
        int bottom;

        public Insets2(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Events reported to the UI layer. Every call site checks uiCallback for null first, so
     * leaving it unset is allowed.
     */
    public interface ColorKillUiCallback {
        void onMaskReady();
        void onPathCommitted();
        void onMaskInvalid();
        void onUndoFinished();
        void onUndoStarted();
        void onMaskUpdated();
        void onUndoEmpty();
        void onPathSkipped();
    }

    @Keep
    public enum BrushType {
        YELLOW_PEN, RED_PEN, BLUE_PEN, SMART_ERASER
    }
    @Keep
    public enum State {
        SIMPLE_EDIT, SELECT_SKY_PIXEL, PAINT_OVER_AREA, COLOR_ERASER
    }

    /**
     * A single undoable step. id holds the color-kill generation it was made in, so
     * popColorKillRecords can remove a whole run at once. Blue strokes made without a mask keep id
     * 0. redBuffer, when present, holds the compressed result mask from just before the step.
     */
    private static class UndoRecord {
        int id;
        UndoRecordType type;
        byte[] redBuffer;
        public PathController.PathRecord path;
        /**
         * Only printed by toString for logging. Marker records get "blue" or "red".
         */
        public String tag = "";

        @Override
        public String toString() {
            return super.toString() + String.format(Locale.US, ": type=%s, id=%d, tag=%s", type, id, tag);
        }
    }

    @Keep
    public enum UndoRecordType {
        YELLOW_MASK, MARKER_PATH, RED_MASK
    }

    /**
     * Incremented by each startColorKill and stamped into the records created during that run.
     */
    private int colorKillGeneration;

    /**
     * Used as a gate around resultMask: code waits until it is open, closes it while it recycles,
     * replaces or reads the bitmap, then opens it. This keeps the decode on the handler thread and
     * the cache rebuild on the UI thread from working on the bitmap at once.
     */
    private ConditionVariable bitmapLock;
    /**
     * Makes resetEditing run only on the first event a gesture consumes. Any event the gesture
     * controller passes on sets it back to true.
     */
    private boolean firstTouch = true;

    public interface EditListener {
        void onEdit();
    }

    /**
     * Drops every undo record and marker path, then puts resultMask back to the loaded mask, or to
     * an empty mask when the photo came without a mask.
     */
    public void resetChanges() {
        ValdeRoLog.info(TAG, "resetChanges");
        colorKillController.clearStack();
        pathController.clearRecords();

        undoStack.clear();
        // The two fields now refer to the same array, so a later undo that restores redBuffer
        // lands on the loaded mask.
        redBuffer = initialRedBuffer;

        if (initialRedBuffer != null) {
            BitmapAllocationHelper.recycle(resultMask);
            resultMask = BitmapAllocationHelper.decodeBitmap(initialRedBuffer);
            resultCanvas.setBitmap(resultMask);
        } else {
            BitmapAllocationHelper.recycle(resultMask);
            resultMask = BitmapAllocationHelper.createBlankBitmapLike(photo);
            resultCanvas.setBitmap(resultMask);
        }
    }


    /**
     * Runs on the color-kill handler through runUndo, never directly from undo(). It removes the
     * newest record and rebuilds resultMask for it. The decoded bytes may predate blue strokes
     * drawn straight into resultMask, so the path records still at the end of the stack are drawn
     * again on top. The stack is never empty here, because undo() returns early when it is.
     */
    private void performUndo() {
        UndoRecord record = undoStack.remove(undoStack.size() - 1);
        ValdeRoLog.info(TAG, "undo: last record %s", record);

        switch (record.type) {
            case RED_MASK:
                undoColorKillRecord(record);
                // we need to redraw paths only if previous record was MarkerPath Record
                if (!undoStack.isEmpty() && undoStack.get(undoStack.size() - 1).path != null) {
                    drawRedPaths(resultCanvas);
                }
                break;
            case YELLOW_MASK:
                // Undoes the controller's last kill, then rebuilds resultMask from the current
                // redBuffer plus the trailing strokes.
                colorKillController.undo();
                restoreRedBuffer();
                drawRedPaths(resultCanvas);
                break;
            case MARKER_PATH:
                // A marker record without a path is a stroke committed into the live mask. The
                // controller drops that stroke, the mask is reloaded with the remaining strokes
                // redrawn, and the remaining strokes are also drawn over the restored result mask.
                if (record.path == null) {
                    pathController.undo();
                    clearMaskEdits();
                    restoreRedBuffer();
                    pathController.drawAll(resultCanvas);
                } else {
                    // This record may have received a snapshot from saveCurrentRedBuffer.
                    // Restoring it rolls redBuffer back to before that snapshot, and the remaining
                    // trailing strokes, which no longer include this one, are redrawn.
                    if (record.redBuffer != null) {
                        redBuffer = record.redBuffer;
                    }
                    restoreRedBuffer();
                    drawRedPaths(resultCanvas);
                }
                break;
        }
        // The remaining steps touch the view and its callbacks, so they go back to the UI thread
        // through post().
        post(() -> onColorKillDone());
    }

    /**
     * Draws the paths of the unbroken run of path-carrying records at the end of the stack, oldest
     * first. For a stack of [RED_MASK, path A, path B], start ends at 1 and A then B are drawn.
     * For a stack whose last record has no path, start stays -1 and nothing is drawn.
     */
    private void drawRedPaths(Canvas canvas) {
        // find the first of the trailing records that carry a path
        int start = -1;
        if (!undoStack.isEmpty()) {
            for (int i = undoStack.size() - 1; i >= 0 && undoStack.get(i).path != null; i--) {
                start = i;
            }
        }
        if (start >= 0) {
            for (int i = start; i < undoStack.size(); i++) {
                UndoRecord record = undoStack.get(i);
                PathController.PathRecord path = record.path;
                canvas.drawPath(path.path, path.paint);
            }
        }
    }


    // draws the result mask rotated by the photo rotation and cuts the bitmap out of it
    private Bitmap rotateResult(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A quarter turn swaps the output size. With rotation 90, 90 / 90 % 2 is 1, so a 4000×3000
        // photo gives a 3000×4000 result. Rotation 180 gives 0 and keeps the size.
        if (photoRotation / 90 % 2 != 0) {
            int temp = h;
            h = w;
            w = temp;
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Matrix matrix = new Matrix();

        matrix.setRotate(photoRotation);
        // Rotating about the origin moves the content to negative coordinates, and the translation
        // brings it back. With rotation 90, a point (x, y) goes to (-y, x), so x spans -height to
        // 0, and adding the height puts it in 0 to height. Rotation 270 maps to (y, -x) and needs
        // the width added to y. Rotation 180 maps to (-x, -y) and needs both.
        if (photoRotation == 90) {
            matrix.postTranslate(bitmap.getHeight(), 0);
        } else if (photoRotation == 270) {
            matrix.postTranslate(0, bitmap.getWidth());
        } else if (photoRotation == 180) {
            matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
        }
        Canvas canvas = new Canvas(result);
        canvas.concat(matrix);

        Paint paint = new Paint();
        // SRC_OUT keeps source pixels only where the destination is transparent and clears the
        // destination where the source is opaque. Drawing the photo last therefore leaves photo
        // pixels only outside the mask drawn before it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        canvas.drawBitmap(resultMask, 0, 0, null);
        // A live color-kill mask that is not yet committed is merged in as well. colorKillCache is
        // cleared first because drawResult uses it as its base layer.
        if (colorKillController.getMask() != null ) {
            colorKillCache.eraseColor(Color.TRANSPARENT);
            pathController.drawResult(canvas, colorKillCache, colorKillController.getMask());
        }


        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Throws away strokes painted into the live mask by reloading it, then redraws the strokes the
     * path controller still holds. It does nothing when there is no live mask.
     */
    private void clearMaskEdits() {
        if (!colorKillController.hasMask()) {
            return;
        }
        colorKillController.reloadMask();
        bindCanvasToMask();
        pathController.drawAll(maskCanvas);
    }

    /**
     * The committed mask at photo size. Restores replace this bitmap rather than drawing into it,
     * so resultCanvas is rebound after every replacement.
     */
    private Bitmap resultMask = null;
    private Canvas resultCanvas = null;
    /**
     * Bound to the controller's live mask by bindCanvasToMask when a stroke starts and after
     * clearMaskEdits reloads the mask.
     */
    private Canvas maskCanvas = new Canvas();

    /**
     * Makes resultMask match the decoded redBuffer. The clear comes first, so with a null
     * redBuffer the method returns leaving the existing bitmap empty.
     */
    private void restoreRedBuffer() {
        ValdeRoLog.info(TAG, "restoreRedBuffer");

        long t = System.currentTimeMillis();
        resultMask.eraseColor(Color.TRANSPARENT);

        if (redBuffer == null) {
            return;
        }

        // The old bitmap is recycled and swapped while the gate is closed, so buildDrawCache
        // cannot draw from it in the middle of the swap.
        bitmapLock.block();
        bitmapLock.close();

        BitmapAllocationHelper.recycle(resultMask);

        resultMask = BitmapAllocationHelper.decodeBitmap(redBuffer);
        resultCanvas.setBitmap(resultMask);
        bitmapLock.open();

        ValdeRoLog.info(TAG, "restoreRedBuffer: finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * Runs when the controller reports a mask change. When the last record is a marker record with
     * no saved bytes, it keeps the old redBuffer in that record and compresses the current
     * resultMask, including blue strokes drawn directly into it, as the new redBuffer. Records
     * that already hold bytes and mask-type records are left alone, so a record is snapshotted at
     * most once.
     */
    private void saveCurrentRedBuffer() {
        ValdeRoLog.info(TAG, "saveCurrentRedBuffer");

        if (undoStack.isEmpty()) {
            return;
        }

        UndoRecord rec = undoStack.get(undoStack.size() - 1);
        if (rec.redBuffer != null) {
            return;
        }

        if (rec.type == UndoRecordType.YELLOW_MASK || rec.type == UndoRecordType.RED_MASK) {
            return;
        }

        rec.redBuffer = redBuffer;
        redBuffer = BitmapAllocationHelper.compressBitmap(resultMask);
        ValdeRoLog.info(TAG, "saveCurrentRedBuffer: finished");
    }

    private void rebindCanvas() {
        bindCanvasToMask();
    }

    private void bindCanvasToMask() {
        if (colorKillController.getMask() != null) {
            maskCanvas.setBitmap(colorKillController.getMask());
        }
    }

    /**
     * Removes records from the end of the stack while their id equals the current generation, and
     * stops at the first older record. With generation 3 and ids [1, 3, 3], two records are
     * removed and [1] is left.
     */
    private void popColorKillRecords() {
        ValdeRoLog.info(TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
        if (undoStack.isEmpty()) {
            return;
        }

        // pop the records that belong to the current color kill generation
        UndoRecord rec = undoStack.get(undoStack.size() - 1);
        int popped = 0;
        while (rec != null && rec.id == colorKillGeneration) {
            popped++;
            undoStack.remove(undoStack.size() - 1);
            if (undoStack.isEmpty()) {
                rec = null;
                continue;
            }
            rec = undoStack.get(undoStack.size() - 1);
        }
        ValdeRoLog.info(TAG, "popColorKillUndoRecords: popped %d records", popped);
    }

    private void pushUndoRecord(UndoRecord rec) {
        ValdeRoLog.info(TAG, "pushUndoRecord: %s", rec);

        undoStack.add(rec);
    }


    /**
     * maskPaint uses DST_OVER, so the live mask lands beneath whatever is already in
     * colorKillCache and committed mask pixels stay on top. setBrushType reads state here, which
     * the constructor has already set.
     */
    private void initPaints() {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        setBrushType(BrushType.RED_PEN);

        photoPaint = new Paint(Paint.DITHER_FLAG);
        photoPaint.setAntiAlias(false);

        overlayPaint = new Paint();
        overlayPaint.setAlpha(180);
        overlayPaint.setAntiAlias(false);

        redPaint = new Paint();
        redPaint.setAlpha(180);
        redPaint.setAntiAlias(false);
        redPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // bufferPaint is created at its declaration, so only its transfer mode is set here.
        bufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        bluePaint = new Paint();
        bluePaint.setAlpha(180);
        bluePaint.setAntiAlias(false);

        simpleKillCachePaint = new Paint();
        simpleKillCachePaint.setAntiAlias(false);

    }

    /**
     * Full rebuild of both caches. colorKillCache gets resultMask with the live mask beneath it.
     * drawCache gets the photo with colorKillCache over it through bluePaint at alpha 180.
     * colorKillCache is allocated lazily on the first call.
     */
    private void buildDrawCache() {
        ValdeRoLog.info(TAG, "buildDrawCache");
        if (colorKillCache == null) {
            colorKillCache = BitmapAllocationHelper.createBlankBitmapLike(photo);
            colorKillCacheCanvas = new Canvas(colorKillCache);
        }
        if (!hasPhoto) {
            ValdeRoLog.info(TAG, "buildEditorCache: photo recycled or null!!!");
            return;
        }


        colorKillCache.eraseColor(Color.TRANSPARENT);
        // The gate is held while resultMask is read, because an undo on the handler may replace
        // that bitmap.
        bitmapLock.block();
        bitmapLock.close();


        colorKillCacheCanvas.drawBitmap(resultMask, 0, 0, null);
        Bitmap mask = colorKillController.getMask();
        if (mask != null) {
            colorKillCacheCanvas.drawBitmap(mask, 0, 0, maskPaint);
        }

        drawCache.eraseColor(Color.TRANSPARENT);
        drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);

        drawCacheCanvas.drawBitmap(colorKillCache, 0, 0, bluePaint);
        bitmapLock.open();
    }

    /**
     * Incremental preview used on each ACTION_DOWN and ACTION_MOVE of a marker stroke, instead of
     * a full rebuild. A blue stroke is drawn into both the mask layer and resultMask itself. With
     * a live mask, the erase mask is built in scratchMask and laid over the mask layer before
     * drawCache is recomposed from the photo.
     */
    private void composeMaskPreview() {
        // pen type 2 is the blue pen
        if (pathController.getPenType() == 2) {
            pathController.drawCurrent(colorKillCacheCanvas);
            pathController.drawCurrent(resultCanvas);
            drawCacheCanvas.drawBitmap(photo, 0, 0, null);
            drawCacheCanvas.drawBitmap(colorKillCache, 0, 0, bluePaint);
        }

        CommonUtils.throwIfFalse(pathController.getPenType() == 2 || colorKillController.hasMask(), "Mask null");

        if (!colorKillController.hasMask()) {
            return;
        }

        CommonUtils.throwIfFalse(!colorKillController.getMask().isRecycled(), "Mask recycled");

        if (colorKillController.getMask().isRecycled()) {
            Bitmap mask = colorKillController.getMask();

            Crashlytics.setBool("photoLoaded", hasPhoto);
            Crashlytics.setString("brushType", brushType.name());
            Crashlytics.setInt("penType", pathController.getPenType());
            Crashlytics.setString("state", state.name());
            Crashlytics.setString("mask", mask == null ? "null" : mask.isRecycled() ? "recycled" : mask.toString());
            Crashlytics.setInt("undoStackSize", undoStack.size());

            Crashlytics.recordException(new IllegalStateException("Color kill Mask is NOT available"));
            return;
        }
        // construct mask here
        pathController.drawEraseMask(scratchCanvas, colorKillController.getMask());
        colorKillCacheCanvas.drawBitmap(scratchMask, 0, 0, null);
        // draw preview

        drawCache.eraseColor(Color.TRANSPARENT);

        drawCacheCanvas.drawBitmap(photo, 0, 0, null);
        drawCacheCanvas.drawBitmap(colorKillCache, 0, 0, bluePaint);
    }

    /**
     * setPhoto reads photoRotation when it sets up the matrix and the fit, so the rotation has to
     * be set before the photo for the layout to use it.
     */
    public void setPhotoRotation(int rotation) {
        this.photoRotation = rotation;
        photoRenderer.setRotation(rotation);
    }

    public boolean isPhotoLoaded() {
        return hasPhoto;
    }

    public void setOnEditEventListener(EditListener listener) {
        editListener = listener;
    }

    /**
     * Decides what happens to a finished stroke. A red stroke without a live mask is dropped. A
     * blue stroke without one becomes a path record and is drawn straight into resultMask. With a
     * live mask, a blue stroke is always kept and a red one only when it touches a mask pixel. A
     * kept stroke gets a record with the current generation and is drawn into the live mask. A red
     * stroke that misses is popped from the path controller.
     */
    private void onPathFinished() {
        ValdeRoLog.info(TAG, "onPathDrawingFinished");

        if (brushType == BrushType.RED_PEN && !colorKillController.hasMask()) {

            pathController.reset();
            if (uiCallback != null) {
                uiCallback.onPathSkipped();
            }
            return;
        }

        if (brushType == BrushType.BLUE_PEN && !colorKillController.hasMask()) {
            PathController.PathRecord record = pathController.getLastRecord();
            pathController.reset();
            UndoRecord rec = new UndoRecord();
            rec.type = UndoRecordType.MARKER_PATH;
            rec.path = record;
            rec.tag = "blue";
            pushUndoRecord(rec);
            resultCanvas.drawPath(record.path, record.paint);
            return;
        }

        if (!colorKillController.hasMask()) {
            return;
        }

        PathController.PathRecord record = pathController.getLastRecord();
        boolean blue = brushType == BrushType.BLUE_PEN;

        // The bounds test uses the same padding offsets as touch mapping, so the stroke and the
        // mask are compared in the same pixel space.
        if (blue ? true : pathHitsMask(record.path, record.paint, paddingX, paddingY)) {
            UndoRecord rec = new UndoRecord();
            rec.type = UndoRecordType.MARKER_PATH;
            rec.id = colorKillGeneration;
            rec.tag = blue ? "blue" : "red";
            pushUndoRecord(rec);
            pathController.drawLast(maskCanvas);
            // Painting the updated mask with DST_OVER puts it under the committed layer already in
            // the cache, so the preview matches what buildDrawCache would produce.
            colorKillCacheCanvas.drawBitmap(colorKillController.getMask(), 0, 0, maskPaint);
            if (uiCallback != null) {
                uiCallback.onPathCommitted();
            }
        } else {
            if (brushType != BrushType.RED_PEN) {
                return;
            }
            ValdeRoLog.info(TAG, "onPathDrawingFinished: skipping because path does NOT intersects with mask");

            pathController.popRecord();

            if (uiCallback != null) {
                uiCallback.onPathSkipped();
            }
        }
    }

    private Paint redPaint;
    private Paint overlayPaint;
    private Paint bluePaint;
    private Paint bufferPaint = new Paint();

    /**
     * Pan and zoom steps from the gesture controller are appended after the current transform, and
     * the inverse is refreshed right away for the next touch.
     */
    private void applyViewMatrix(Matrix m) {
        photoMatrix.postConcat(m);
        photoMatrix.invert(invertedMatrix);
        invalidate();
    }

    private void applyPhotoMatrix(Matrix m) {
        photoMatrix.postConcat(m);
        photoMatrix.invert(invertedMatrix);
        invalidate();
    }


    private void runUndo() {
        performUndo();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters here. state and the matrices must exist before initPaints, because
     * setBrushType reads state. The path controller's listeners rebind maskCanvas when a stroke
     * starts and run onPathFinished when it ends.
     */
    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawPending = false;
        hasPhoto = false;
        colorKillerMode = 2;
        touchEnabled = true;
        undoStack = new LinkedList<>();
        photoMatrix = new Matrix();
        invertedMatrix = new Matrix();
        state = State.SIMPLE_EDIT;
        bitmapLock = new ConditionVariable(true);
        photoInsets = new Insets2(0, 0, 0, 0);

        // The background depends on a resource flag for night mode.
        boolean nightMode = context.getResources().getBoolean(R.bool.isNightMode);
        // Opaque colors; drawColor uses them as given.
        backgroundColor = nightMode ? 0xff202124 : 0xffffffff;

        initPaints();

        pathController.setListener(new PathController.PathListener() {
            @Override
            public void onStrokeStart() {
                rebindCanvas();
            }

            @Override
            public void onStrokeEnd() {
                onPathFinished();
            }
        });
        colorKillController = new ColorKillController(this);
        colorKillController.setListener(new ColorKillController.ColorKillListener() {
            @Override
            public void onColorKillStarted() {
                if (uiCallback != null) {
                    uiCallback.onMaskInvalid();
                }
            }

            // Each finished color kill becomes a YELLOW_MASK record in the current generation, so
            // commitColorKill can remove it along with the run's marker records.
            @Override
            public void onColorKillFinished() {
                UndoRecord r = new UndoRecord();
                r.type = UndoRecordType.YELLOW_MASK;
                r.id = colorKillGeneration;
                pushUndoRecord(r);

                buildDrawCache();
                invalidate();
                if (uiCallback != null) {
                    uiCallback.onMaskReady();
                }
                if (uiCallback != null) {
                    uiCallback.onMaskUpdated();
                }
            }

            // Snapshots resultMask into the newest marker record before the controller's mask
            // moves on.
            @Override
            public void onMaskChanged() {
                saveCurrentRedBuffer();
            }
        });

        photoRenderer = new ColorEraserOverlay(this);
        gestureController = new ScaleAndDragController(context);
        gestureController.dragListener = this::applyViewMatrix;
        gestureController.scaleListener = this::applyPhotoMatrix;
    }

    public void startBluePainting() {
        setState(State.PAINT_OVER_AREA);
        setBrushType(BrushType.BLUE_PEN);
        buildDrawCache();
    }


    /**
     * Only SELECT_SKY_PIXEL is turned into PAINT_OVER_AREA. Any other state is kept.
     */
    public void startRedPainting() {
        if (state == State.SELECT_SKY_PIXEL) {
            setState(State.PAINT_OVER_AREA);
        }
        setBrushType(BrushType.RED_PEN);
        buildDrawCache();
    }

    // restores the red buffer stored in a color kill record
    public void undoColorKillRecord(UndoRecord undoRecord) {
        ValdeRoLog.info(TAG, "undoColorKillRecord");
        long t = System.currentTimeMillis();
        resultMask.eraseColor(Color.TRANSPARENT);

        // A record without saved bytes leaves resultMask cleared and sets redBuffer to null, which
        // is the empty starting mask.
        if (undoRecord.redBuffer != null) {
            bitmapLock.block();
            bitmapLock.close();

            BitmapAllocationHelper.recycle(resultMask);
            resultMask = BitmapAllocationHelper.decodeBitmap(undoRecord.redBuffer);
            resultCanvas.setBitmap(resultMask);
            bitmapLock.open();
        }
        redBuffer = undoRecord.redBuffer;

        ValdeRoLog.info(TAG, "undoRecord: finished in %d ms", System.currentTimeMillis() - t);
    }

    /**
     * Starts a new generation so that everything created during this run can be removed together.
     * For example, the generation goes from 2 to 3, and later records carry id 3.
     */
    public void startColorKill() {
        ValdeRoLog.info(TAG, "startColorKillPixel");
        colorKillGeneration++;
        setBrushType(BrushType.YELLOW_PEN);
        buildDrawCache();
    }

    public void setPhotoInsets(int left, int top, int right, int bottom) {
        photoInsets = new Insets2(left, top, right, bottom);
    }

    /**
     * Resets the view for a new photo and fits it inside the view less the insets, centred in the
     * full view. The width and height are read when the call is made, so before layout they are 0.
     * A loaded mask is scaled uniformly to the photo width: a 1000-wide mask on a 4000-wide photo
     * uses sx = 4.0. The mask is then recycled here and compressed as both the initial and the
     * current redBuffer.
     */
    public void setPhoto(Bitmap photo, Bitmap mask) {
        ValdeRoLog.info(TAG, "setPhoto: %s", photo);

        photoMatrix = new Matrix();
        invertedMatrix = new Matrix();
        gestureController.reset();

        photoHeight = photo.getHeight();
        photoWidth = photo.getWidth();

        resultMask = BitmapAllocationHelper.createBlankBitmapLike(photo);
        resultCanvas = new Canvas(resultMask);

        if (mask != null) {
            Matrix m = new Matrix();
            if (photoWidth != mask.getWidth()) {
                float sx = (float) photoWidth / mask.getWidth();
                m.setScale(sx, sx);
                ValdeRoLog.info(TAG, "setPhoto: scaling mask by %f", sx);
            }
            resultCanvas.drawBitmap(mask, m, null);
            mask.recycle();
            initialRedBuffer = redBuffer = BitmapAllocationHelper.compressBitmap(resultMask);
        }

        drawCache = BitmapAllocationHelper.createBlankBitmapLike(photo);
        drawCacheCanvas = new Canvas(drawCache);

        RotationHelper.setupMatrix(photoMatrix, photoRotation, photoWidth, photoHeight);

        int viewH = getHeight();
        int viewW = getWidth();

        int bitmapW = photo.getWidth();
        int bitmapH = photo.getHeight();
        photoBounds = new RectF(0, 0, bitmapW, bitmapH);

        if (photoRotation / 90 % 2 != 0) {
            // width and height swap for 90 and 270 degrees
            int temp = bitmapW;
            bitmapW = bitmapH;
            bitmapH = temp;
        }
        float w = viewW - (photoInsets.left + photoInsets.right);
        float h = viewH - (photoInsets.top + photoInsets.bottom);
        float scale = RotationHelper.computeFitScale(w, h, bitmapW, bitmapH);
        gestureController.setScale(scale);
        photoMatrix.postScale(scale, scale);

        // With a fit scale of 0.27, a 4000×3000 photo in a 1080×1920 view is 1080×810 on screen,
        // so x = 0 and y = (1920 - 810) / 2 = 555.
        int x = (viewW - (int) (bitmapW * scale)) / 2;
        int y = (viewH - (int) (bitmapH * scale))/ 2;

        photoMatrix.postTranslate(x, y);
        photoMatrix.invert(invertedMatrix);

        this.photo = photo;

        paddingX = 0;
        paddingY = 0;

        // The smallest zoom allowed is the scale that fits the photo into half the view in each
        // direction.
        gestureController.setMinScale(RotationHelper.computeFitScale(viewW / 2, viewH / 2, bitmapW, bitmapH));

        colorKillController.updateBounds();
        photoRenderer.startStroke();

        ValdeRoLog.info(TAG, "setPhoto: w=%d, h=%d, rot=%d", bitmapW, bitmapH, photoRotation);
        // hasPhoto is set before buildDrawCache, because buildDrawCache skips its work while
        // hasPhoto is false.
        hasPhoto = true;

        // Uses the unrotated photo size, so it matches the photo-sized bitmaps.
        scratchMask = BitmapAllocationHelper.createBlankBitmap(photoWidth, photoHeight);
        scratchCanvas = new Canvas(scratchMask);
        buildDrawCache();

        requestLayout();
        invalidate();
    }

    /**
     * Refuses an undo when the stack is empty or another undo is still running. Otherwise it marks
     * one as running and queues the work on the color-kill handler. onColorKillDone clears the
     * flag afterwards.
     */
    public void undo() {
        ValdeRoLog.info(TAG, "undo: stack %d", undoStack.size());
        if (undoStack.isEmpty()) {
            if (uiCallback != null) {
                uiCallback.onUndoEmpty();
            }
            return;
        }
        CommonUtils.throwIfTrue(undoInProgress, "Undo is already in progress");
        if (undoInProgress) {
            Crashlytics.recordException(new IllegalStateException("Undo is already in progress"));
            ValdeRoLog.info(TAG, "Undo is already in progress. Skipping ...");
            return;
        }
        undoInProgress = true;
        if (uiCallback != null) {
            uiCallback.onUndoStarted();
        }

        colorKillController.getHandler().post(() -> runUndo());
    }

    public int getColorKillRedPathLength() {
        return colorKillController.hasMask() ? pathController.getRedPathLength() : 0;
    }

    public int getColorKillerMode() {
        return colorKillerMode;
    }

    public Bitmap getDrawCache() {
        return drawCache;
    }

    public Matrix getInvertedDrawMatrix() {
        return invertedMatrix;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    /**
     * The width for a 50 dp pen, measured in photo pixels at the current zoom.
     */
    public float getPenStrokeWidth() {
        return toStrokeWidth(50);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Ratio between photo pixels and on-screen pixels. A 4000-wide photo shown 1000 wide gives
     * 4.0. Shown 8000 wide, Math.max picks 2.0 over 0.5, so the unrotated result is never below 1.
     * For a quarter turn, the mapped height is where the photo width appears on screen.
     */
    public float getPhotoScale() {
        RectF rect = new RectF(photoBounds);
        photoMatrix.mapRect(rect);
        if (photoRotation / 90 % 2 != 0) {
            return photoWidth / rect.height();
        }
        return Math.max(photoWidth / rect.width(), rect.width() / photoWidth);
    }

    public Bitmap getResultMask() {
        return resultMask;
    }

    public State getState() {
        return state;
    }

    /**
     * Merges the live color-kill result into the committed mask. The base is the decoded
     * redBuffer, also drawn into the cleared resultMask, or the cleared scratchMask when nothing
     * is saved. drawResult then combines that base with the live mask into resultMask. A RED_MASK
     * record keeps the previous redBuffer, and the new compressed mask becomes redBuffer.
     */
    public void commitColorKill() {
        ValdeRoLog.info(TAG, "commitColorKill");

        long t = System.currentTimeMillis();
        resultMask.eraseColor(Color.TRANSPARENT);
        colorKillController.reloadMask();
        Bitmap base;
        if (redBuffer != null) {
            base = BitmapAllocationHelper.decodeBitmap(redBuffer);
            resultCanvas.drawBitmap(base, 0, 0, null);
        } else {
            base = scratchMask;
            base.eraseColor(Color.TRANSPARENT);
        }

        // The run's records are removed before drawRedPaths. Its marker records have no path and
        // would stop the replay, so removing them exposes older blue strokes to be redrawn.
        popColorKillRecords();
        drawRedPaths(resultCanvas);
        pathController.drawResult(resultCanvas, base, colorKillController.getMask());
        // Only a decoded base is recycled. scratchMask stays owned by the view.
        if (redBuffer != null) {
            BitmapAllocationHelper.recycle(base);
        }
        colorKillController.reset();
        pathController.reset();

        byte[] compressed = BitmapAllocationHelper.compressBitmap(resultMask);
        UndoRecord r = new UndoRecord();
        r.type = UndoRecordType.RED_MASK;
        r.redBuffer = redBuffer;
        r.id = colorKillGeneration;
        pushUndoRecord(r);
        ValdeRoLog.info(TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());
        // update red buffer
        redBuffer = compressed;
        returnToSimpleEdit();
        t = System.currentTimeMillis() - t;
        ValdeRoLog.info(TAG, "commitColorKill: finished in %d ms", t);
    }

    public void returnToSimpleEdit() {
        setState(State.SIMPLE_EDIT);
        setBrushType(BrushType.RED_PEN);
    }

    public Bitmap getRotatedPhoto() {
        return rotateResult(photo);
    }

    /**
     * Converts dp to screen pixels, then divides by the zoom so the stroke keeps a steady
     * on-screen width, with a minimum of 1. With density 3 and scale 2, 50 dp gives 75. It reads
     * the context field, which only setContext assigns, so setContext must run before this.
     */
    private float toStrokeWidth(float dp) {
        return Math.max(1, context.getResources().getDisplayMetrics().density * dp / gestureController.getScale());
    }

    /**
     * The gesture controller gets each event first. The first event it consumes cancels any
     * stroke, kill touch or overlay stroke in progress. Other events are mapped into photo
     * coordinates. In SELECT_SKY_PIXEL they go to the color-kill controller. A red pen with no
     * mask in PAINT_OVER_AREA is refused. Everything else goes to the path controller.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!hasPhoto) {
            return false;
        }
        if (!touchEnabled) {
            return false;
        }

        if (gestureController.onTouchEvent(event)) {
            if (firstTouch) {
                resetEditing();
                firstTouch = false;
            }
            invalidate();
            return true;
        }
        firstTouch = true;

        float[] p = {event.getX(), event.getY()};

        // For example, with scale 0.5 and translation (0, 555), a touch at (540, 1055) maps to
        // photo pixel (1080, 1000).
        invertedMatrix.mapPoints(p);
        float x = p[0];
        float y = p[1];
        x -= paddingX;
        y -= paddingY;

        // The overlay and the path controller get the mapped point before padding is removed. The
        // color-kill controller gets the padded point.
        photoRenderer.setScaleFactor(gestureController.getScale());
        photoRenderer.onTouch(event, p[0], p[1]);

        if (state == State.SELECT_SKY_PIXEL) {
            colorKillController.onTouch(event, x, y);
            return true;
        }
        // pen type 1 is the red pen
        if (state == State.PAINT_OVER_AREA && colorKillController.getMask() == null && pathController.getPenType() == 1) {
            if (uiCallback != null) {
                uiCallback.onPathSkipped();
            }
            return false;
        }

        if (editListener != null) {
            editListener.onEdit();
        }


        if (pathController.onTouchEvent(event, p[0], p[1])) {
            if (isMarkerBrush()) {
                int action = event.getAction();

                // While a marker stroke is in progress, only the incremental preview runs. On
                // ACTION_UP, or with no path, the caches are rebuilt in full.
                if (pathController.hasPath() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        scratchMask.eraseColor(Color.TRANSPARENT);
                    }

                    composeMaskPreview();
                } else {
                    buildDrawCache();
                }
            }
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Drops any half-finished input so that a pinch or drag does not leave a partial stroke
     * behind.
     */
    private void resetEditing() {
        pathController.cancel();
        colorKillController.endTouch();
        photoRenderer.endStroke();
        buildDrawCache();
        drawPending = false;
    }


    private boolean drawPending = false;
    private boolean hasPhoto;

    /**
     * The background fills the whole view. The cache and the overlay stroke are drawn in photo
     * space under photoMatrix, and save and restore keep that transform from leaking to later
     * drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasPhoto) {
            return;
        }

        canvas.drawColor(backgroundColor);

        canvas.save();
        canvas.concat(photoMatrix);
        canvas.drawBitmap(drawCache, paddingX, paddingY, simpleKillCachePaint);

        photoRenderer.drawStroke(canvas);
        canvas.restore();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ValdeRoLog.info(TAG, "onSizeChanged: w=%d, h=%d", w, h);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    public boolean hasUndoRecords() {
        return !undoStack.isEmpty();
    }

    private boolean touchEnabled;

    private Context context;

    /**
     * Choosing a marker pen leaves COLOR_ERASER for SIMPLE_EDIT. Red and blue set the path
     * controller's pen type (1 and 2). Yellow only switches to SELECT_SKY_PIXEL and leaves the pen
     * type as it was. SMART_ERASER throws before brushType is stored.
     */
    public void setBrushType(BrushType brushType) {
        ValdeRoLog.info(TAG, "setBrushType: type=%s", brushType);

        invalidate();
        if (state == State.COLOR_ERASER) {
            switch (brushType) {
                case RED_PEN:
                case BLUE_PEN:
                    setState(State.SIMPLE_EDIT);
                    break;
            }
        }
        switch (brushType) {
            case RED_PEN:

                pathController.setPenType(1);
                break;
            case BLUE_PEN:
                pathController.setPenType(2);
                break;
            case YELLOW_PEN:
                setState(State.SELECT_SKY_PIXEL);
                break;
            case SMART_ERASER:
                throw new Error("NOT implemented");

        }
        this.brushType = brushType;
        invalidate();
    }

    public void setColorKillerMode(int mode) {
        this.colorKillerMode = mode;
    }

    public void setColorKillerUiCallback(ColorKillUiCallback callback) {
        this.uiCallback = callback;
    }

    /**
     * Disables touch and releases the controller, the overlay and every bitmap the view allocated.
     * After this, hasPhoto is false, so onDraw and handleTouch return at once. colorKillController
     * is null, so methods that use it must not be called afterwards.
     */
    public void recycle() {
        ValdeRoLog.info(TAG, "recycle");
        touchEnabled = false;

        if (colorKillController != null) {
            colorKillController.releaseController();
            colorKillController = null;
        }


        BitmapAllocationHelper.recycle(colorKillCache);
        colorKillCache = null;

        if (colorKillCacheCanvas != null) {
            colorKillCacheCanvas.setBitmap(null);
            colorKillCacheCanvas = null;
        }

        BitmapAllocationHelper.recycle(resultMask);
        resultMask = null;

        if (resultCanvas != null) {
            resultCanvas.setBitmap(null);
            resultCanvas = null;
        }

        if (photoRenderer != null) {
            photoRenderer.releasePendingStroke();
            photoRenderer = null;
        }

        if (drawCache != null) {
            drawCacheCanvas.setBitmap(null);
            BitmapAllocationHelper.recycle(drawCache);
            drawCache = null;
        }

        if (scratchMask != null) {
            BitmapAllocationHelper.recycle(scratchMask);
            scratchCanvas.setBitmap(null);
            scratchMask = null;
        }

        hasPhoto = false;
    }

    public void setTouchEnabled(boolean enabled) {
        ValdeRoLog.info(TAG, "setTouchEnabled: %b", enabled);
        this.touchEnabled = enabled;
    }

    public boolean hasPendingPath() {
        return pathController.isDrawing();
    }

    public boolean isMarkerBrush() {
        return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
    }

    /**
     * Only the field changes, and resultCanvas keeps its current bitmap. Passing null marks the
     * view as having no photo.
     */
    public void setResultMask(Bitmap bitmap) {
        resultMask = bitmap;
        if (resultMask == null) {
            hasPhoto = false;
        }

    }

    private void setState(State state) {
        ValdeRoLog.info(TAG, "setState: state=%s, prev=%s", state, this.state);
        this.state = state;
    }

    /**
     * True while the color-kill controller holds a live mask.
     */
    public boolean hasMask() {
        return colorKillController.getMask() != null;
    }

    private static final String TAG = "DrawingView";

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Tests whether the stroke's bounding box, widened by half the stroke width on each side and
     * shifted by the padding, holds any non-zero mask pixel. Bounds of (100, 100)-(200, 150) with
     * a stroke of 20 widen to (90, 90)-(210, 160). Columns and rows outside the mask are skipped,
     * so a stroke partly off the photo is still tested.
     */
    private boolean pathHitsMask(Path path, Paint paint, int paddingX, int paddingY) {
        Bitmap mask = colorKillController.getMask();
        RectF bounds = new RectF();
        float stroke = paint.getStrokeWidth();

        path.computeBounds(bounds, true);
        stroke /= 2;
        bounds.union(bounds.left - stroke, bounds.top - stroke, bounds.right + stroke, bounds.bottom + stroke);

        // The whole mask is copied once, so pixel (i, j) is found at index j * width + i.
        int[] pixels = new int[mask.getWidth() * mask.getHeight()];
        mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());


        int x0 = (int) bounds.left - paddingX;
        int y0 = (int) bounds.top - paddingY;
        int x1 = (int) bounds.right - paddingX;
        int y1 = (int) bounds.bottom - paddingY;


        for (int i = x0; i <= x1; i++) {
            if (i < 0 || i >= mask.getWidth()) {
                continue;
            }
            for (int j = y0; j <= y1; j++) {
                if (j < 0 || j >= mask.getHeight()) {
                    continue;
                }
                if (pixels[j * mask.getWidth() + i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * UI-thread tail of an undo. It rebuilds the caches from the restored masks before clearing
     * undoInProgress, so the next undo starts from a consistent view.
     */
    private void onColorKillDone() {
        buildDrawCache();
        undoInProgress = false;
        if (uiCallback != null) {
            uiCallback.onUndoFinished();
        }
        invalidate();
    }

    public int getMaskColor() {
        return 0xB4FFFF00;
    }
}
