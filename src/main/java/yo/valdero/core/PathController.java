/*
 * Records finger strokes as Android paths and draws them as a mask over a photo bitmap.
 * onTouchEvent builds the live path from touch events. On release it keeps the stroke as a
 * PathRecord only if the stroke's bounds overlap the photo area. A PathRecord holds a copy of the
 * path, a copy of the shared pen paint and the pen type. setPenType changes that shared pen paint,
 * so the change reaches the live stroke and later strokes but not saved ones. The draw methods
 * replay the live path and the records onto a caller's canvas, and undo, popRecord, reset and
 * clearRecords trim the record list.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yo.valdero.ui.ValdeRoLog;

public class PathController {
    private final PorterDuffXfermode srcXfermode;
    /**
     * True from ACTION_DOWN until ACTION_UP or cancel().
     */
    private boolean drawing;
    private final DrawingView view;
    /**
     * The stroke in progress; it is emptied after every release, whether it was saved or not.
     */
    private final Path path;
    private final Paint eraserPaint;
    /**
     * Shared by the live stroke and every future record; setPenType sets its color and mode, and
     * each ACTION_DOWN sets its width.
     */
    private final Paint penPaint;
    /**
     * DST_IN keeps destination pixels only where the drawn bitmap is opaque, which turns that
     * bitmap into a clip mask.
     */
    private final Paint resultPaint;
    /**
     * Scratch paint reused by drawEraseMask so no Paint is allocated per frame.
     */
    private final Paint tempPaint;
    private final Canvas canvas;
    /**
     * Saved strokes, oldest first; the last entry is what undo, popRecord, drawLast and
     * getLastRecord act on.
     */
    private List<PathRecord> records = new ArrayList<>();
    private PathListener listener;
    /**
     * Only 1 and 2 get their own paint setup; the default 0 keeps the constructor's pen paint.
     */
    private int penType;

    /**
     * The path and the paint are both copied, so the reset below and later changes to penPaint
     * leave the stored stroke as it was.
     */
    private void savePath() {
        ValdeRoLog.warning("PathController", "onSavePath");
        PathRecord pathRecord = new PathRecord();
        pathRecord.path = new Path(path);
        pathRecord.paint = new Paint(penPaint);
        pathRecord.penType = penType;
        records.add(pathRecord);
        path.reset();
    }

    /**
     * The path bounds cover its points only, not its stroke width, and any overlap with the padded
     * photo rectangle counts. For example, a 100x80 photo at padding (20,10) gives the rectangle
     * (20,10,120,90). A tap at (5,5) has bounds (5,5,5.1,5.1), so it does not overlap and is
     * rejected.
     */
    private boolean isInBounds() {
        RectF pathRect = new RectF();
        path.computeBounds(pathRect, false);
        RectF rect = new RectF(view.getPaddingX(), view.getPaddingY(), view.getPaddingX() + view.getPhoto().getWidth(), view.getPaddingY() + view.getPhoto().getHeight());
        return rect.intersect(pathRect);
    }

    /**
     * Drops the live stroke without saving it and without calling the listener.
     */
    public void cancel() {
        ValdeRoLog.info("PathController", "cancel");
        path.reset();
        drawing = false;
    }

    /**
     * The live path is drawn first and the records after it, so saved strokes paint over the live
     * one and later records paint over earlier ones.
     */
    public void drawAll(Canvas canvas) {
        canvas.drawPath(path, penPaint);
        for (PathRecord pathRecord : records) {
            canvas.drawPath(pathRecord.path, pathRecord.paint);
        }
    }

    /**
     * Requires at least one record; on an empty list get(-1) throws IndexOutOfBoundsException, and
     * the same holds for getLastRecord.
     */
    public void drawLast(Canvas canvas) {
        PathRecord record = records.get(records.size() - 1);
        canvas.drawPath(record.path, record.paint);
    }

    public void drawCurrent(Canvas canvas) {
        canvas.drawPath(path, penPaint);
    }

    /**
     * The live stroke is drawn with SRC, so its pixels replace what lies under them, including the
     * transparent pixels of pen type 2. For pen type 1 the bitmap is then drawn with DST_IN, which
     * keeps the canvas content only where the bitmap is opaque. That clips the stroke to the
     * bitmap, so it must come after the path.
     */
    public void drawEraseMask(Canvas canvas, Bitmap bitmap) {
        tempPaint.set(penPaint);
        tempPaint.setXfermode(srcXfermode);
        canvas.drawPath(path, tempPaint);
        if (penType == 1) {
            canvas.drawBitmap(bitmap, 0, 0, resultPaint);
        }
    }

    /**
     * Rebuilds resultBitmap from scratch on every call. Each record is drawn into it in order with
     * SRC, so later strokes overwrite earlier ones, and a transparent type-2 stroke clears the
     * type-1 pixels beneath it.
     */
    public void drawResult(Canvas canvas, Bitmap resultBitmap, Bitmap originalBitmap) {
        ValdeRoLog.info("PathController", "drawResult");
        resultBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas tempCanvas = new Canvas(resultBitmap);
        Paint normalPaint = new Paint();
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        for (PathRecord record : records) {
            normalPaint.set(record.paint);
            normalPaint.setXfermode(porterDuffXfermode);
            tempCanvas.drawPath(record.path, normalPaint);
            // Type-2 records are also drawn straight onto the target canvas with their own
            // transparent SRC paint, which clears those pixels there before the result is
            // composited on top.
            if (record.penType == 2) {
                canvas.drawPath(record.path, record.paint);
            }
        }
        // The mask has to follow all strokes; anything drawn into resultBitmap after this line
        // would not be clipped to the original.
        tempCanvas.drawBitmap(originalBitmap, 0, 0, resultPaint);
        canvas.drawBitmap(resultBitmap, 0, 0, null);
    }

    public PathRecord getLastRecord() {
        return records.get(records.size() - 1);
    }

    public int getPenType() {
        return penType;
    }

    /**
     * Adds up each pen-type-1 stroke's width and measured length. score is an int, so each +=
     * truncates: a stroke of width 10 and length 50.4 takes score from 0 to 10 and then to 60. A
     * tap still measures about 0.14 because of its tiny first segment.
     */
    public int getRedPathLength() {
        ValdeRoLog.warning("PathController", "getRedPathLength: stack size=%d", records.size());
        if (records.isEmpty()) {
            return 0;
        }
        int score = 0;
        for (int i = 0; i < records.size(); i++) {
            PathRecord record = records.get(i);
            if (record.penType == 1) {
                Path path = record.path;
                Paint paint = record.paint;
                float length = new PathMeasure(path, false).getLength();
                score += paint.getStrokeWidth();
                if (length > 0) {
                    score += length;
                }
            }
        }
        ValdeRoLog.warning("PathController", "getRedPathLength: result=%d", score);
        return score;
    }

    /**
     * Coordinates come from the caller, not from motionEvent, so any mapping is done before this
     * call. Down, move and up return true; any other action value returns false and leaves the
     * path and the drawing flag untouched.
     */
    public boolean onTouchEvent(MotionEvent motionEvent, float touchX, float touchY) {
        // The width is read on every event but applied only on down, so it stays fixed for the
        // whole stroke.
        float strokeWidth = view.getPenStrokeWidth();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStrokeStart();
                }
                // moveTo alone leaves Path.isEmpty() true; the tiny rLineTo gives a tap without
                // movement a segment, so it is drawn with the round cap and can be saved.
                path.moveTo(touchX, touchY);
                path.rLineTo(0.1f, 0.1f);
                // This sets the width on the shared paint only; strokes saved earlier keep the
                // width they copied.
                penPaint.setStrokeWidth(strokeWidth);
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // An up with no prior down finds the path empty, so nothing is saved or reported.
                if (!path.isEmpty()) {
                    boolean pathInBounds = isInBounds();
                    if (!pathInBounds) {
                        ValdeRoLog.info("PathController", "onTouchEvent: skipping path cause out of rect.");
                        // The out-of-bounds path was never saved; only it is discarded, by the reset
                        // below, and the records of earlier strokes stay.
                    } else {
                        savePath();
                        // onStrokeEnd fires only for saved strokes, while onStrokeStart fires on
                        // every down, so a start can have no matching end.
                        if (listener != null && pathInBounds) {
                            listener.onStrokeEnd();
                        }
                    }
                    path.reset();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean isDrawing() {
        return this.drawing;
    }

    public boolean hasPath() {
        return !path.isEmpty();
    }

    /**
     * A no-op on an empty list, the same as undo.
     */
    public void popRecord() {
        ValdeRoLog.info("PathController", "popPathRecord");
        if (!records.isEmpty()) {
            records.remove(records.size() - 1);
        }
    }

    /**
     * Clears the saved strokes and the live path but leaves penType, penPaint and the drawing flag
     * as they were; clearRecords keeps the live path.
     */
    public void reset() {
        ValdeRoLog.info("PathController", "reset");
        records.clear();
        path.reset();
    }

    public void clearRecords() {
        records.clear();
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * Only penPaint changes, so saved records keep their copied paint while the stroke in progress
     * switches at once. Type 1 uses SRC_ATOP, which paints only over pixels that are already
     * opaque. Type 2 is transparent with SRC, so it clears the pixels it covers. Any other value
     * is stored but leaves penPaint as it was.
     */
    public void setPenType(int penType) {
        ValdeRoLog.info("PathController", "setPenType: type=%d", penType);
        this.penType = penType;
        switch (penType) {
            case 1:
                penPaint.setColor(0xFFDC0000);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                return;
            case 2:
                penPaint.setColor(Color.TRANSPARENT);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                return;
            default:
                return;
        }
    }

    public void undo() {
        ValdeRoLog.info("PathController", "undo: stack size %d", records.size());
        if (records.isEmpty()) {
            ValdeRoLog.info("PathController", "undo: nothing to do");
            return;
        }
        records.remove(records.size() - 1);
    }

    public interface PathListener {
        void onStrokeEnd();

        void onStrokeStart();
    }

    /**
     * Until setPenType is called, penType is 0 and the pen draws with Paint's default color in
     * SRC_ATOP mode. Anti-aliasing is off, so stroke edges have no partial-alpha pixels.
     */
    public PathController(DrawingView drawingView) {
        view = drawingView;
        path = new Path();
        eraserPaint = new Paint();
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        eraserPaint.setAntiAlias(false);
        penPaint = new Paint();
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        penPaint.setAntiAlias(false);
        resultPaint = new Paint();
        resultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempPaint = new Paint();
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        canvas = new Canvas();
    }

    /**
     * One saved stroke, filled by savePath with copies that do not depend on the live path or the
     * pen paint.
     */
    public static class PathRecord {
        Path path;
        public Paint paint;
        public int penType;
    }
}
