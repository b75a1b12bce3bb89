/*
 * Runs color-kill operations that mark matching pixels in a mask bitmap, and keeps earlier masks
 * as PNG bytes so they can be undone. A tap recorded by onTouch sends COLOR_KILL_CREATE to the
 * thread that built the controller. That step passes the photo and forwards COLOR_KILL_START to a
 * worker thread. There the previous mask is pushed onto the stack, the kill runs, and compression
 * of the new mask is queued; then COLOR_KILL_CONTINUE goes back to notify the listener. The
 * maskReady condition is closed while a compression is pending. Undo, reset and reload block on
 * it, so they never read half-written bytes.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.valdero.ui.ValdeRoLog;

import yo.lib.valdero.colorkill.ColorKiller;
import yo.valdero.core.source.BitmapAllocationHelper;

/**
 * Controls {@link ColorKiller} and provides rollback functionality. Works in background.
 */
public class ColorKillController implements Handler.Callback {
    /**
     * Worker-thread handler. It is set to null by destroy after releaseController.
     */
    private Handler workHandler;
    /**
     * Created without a looper argument, so it is bound to the thread that constructed the
     * controller. Both handlers share this object's handleMessage.
     */
    private Handler uiHandler;
    private DrawingView view;

    private Bitmap mask;
    private ColorKiller colorKiller;
    private boolean maskSaving;
    /**
     * PNG bytes of the current mask from the last finished compression. They are null after reset,
     * or when a blank mask was just created and not yet compressed.
     */
    private byte[] maskBytes;
    /**
     * Starts open because there is nothing to compress. It is closed while a compression is queued
     * or running.
     */
    private ConditionVariable maskReady;

    private long lastTouchTime = 0;
    private float touchX = 0, touchY = 0;
    private RectF bounds;
    private boolean touchDown;

    /**
     * Compressed earlier masks, oldest first. The last entry is what undo restores.
     */
    private List<byte[]> maskStack = new ArrayList<>();

    private SelectedPoint currentPoint;

    private ColorKillListener colorKillListener;
    private boolean released;

    public ColorKillController(DrawingView view) {
        this.view = view;
        colorKiller = new ColorKiller(view.getMaskColor());
        HandlerThread worker = new HandlerThread("ColorKillController handler thread"); //$NON-NLS-1$
        worker.start();
        workHandler = new Handler(worker.getLooper(), this);
        uiHandler = new Handler(this);
        maskReady = new ConditionVariable();
        maskReady.open();
    }

    private void compressMask() {
        ValdeRoLog.info("ColorKillController", "compressMask: ..."); //$NON-NLS-1$
        long start = System.currentTimeMillis();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, stream);
        maskBytes = stream.toByteArray();
        ValdeRoLog.info("ColorKillController", "compressMask: finished in %d ms", System.currentTimeMillis() - start); //$NON-NLS-1$
    }

    /**
     * The compression is posted to the same worker thread that runs COLOR_KILL_START, so it runs
     * after the current message finishes.
     */
    private void compressAsync() {
        ValdeRoLog.info("ColorKillController", "compressAsync:"); //$NON-NLS-1$
        maskReady.close();
        workHandler.post(this::compressMaskAndOpen);
    }

    /**
     * Blocks the calling thread until no compression is pending.
     */
    private byte[] waitForMask() {
        maskReady.block();
        return maskBytes;
    }

    private void compressMaskAndOpen() {
        compressMask();
        maskReady.open();
    }

    private void releaseMask() {
        destroy();
    }

    /**
     * Once releaseController has been called, the listener is not told about the finish.
     */
    private void onColorKillFinished() {
        ValdeRoLog.info("ColorKillController", "onColorKillFinished"); //$NON-NLS-1$
        if (released) return;
        if (colorKillListener != null) colorKillListener.onColorKillFinished();
    }

    /**
     * Runs on the worker thread, after the work queued before releaseController. Quitting the
     * looper ends that thread, so no later posts to workHandler run.
     */
    private void destroy() {
        workHandler.getLooper().quit();
        workHandler = null;
        colorKiller.release();
        colorKiller = null;
        BitmapAllocationHelper.recycle(mask);
        mask = null;
        if (!maskStack.isEmpty()) {
            maskStack.clear();
        }
    }

    private void startColorKill(int x, int y) {
        ValdeRoLog.info("ColorKillController", "onStartColorKill: x=%d, y=%d", x, y); //$NON-NLS-1$
        if (colorKillListener != null) colorKillListener.onColorKillStarted();
        currentPoint = new SelectedPoint();
        // The seed color is read from the photo at the tapped pixel. The coordinates are already
        // bounds-checked by onTouch.
        currentPoint.color = view.getPhoto().getPixel(x, y);
        currentPoint.x = x;
        currentPoint.y = y;
        uiHandler.obtainMessage(COLOR_KILL_CREATE, currentPoint).sendToTarget();
    }

    /**
     * Called on the worker thread before every kill. For example, after three kills the stack
     * holds two entries, the masks after kills one and two. The first kill found no mask, so it
     * pushed nothing and created a blank one.
     */
    private void prepareMask() {
        maskSaving = true;
        if (mask != null) {
            // Pushes the compressed bytes of the mask as it is now, before this kill changes it.
            // waitForMask ensures the earlier compression has finished first.
            maskStack.add(waitForMask());
            ValdeRoLog.info("ColorKillController", "prepareMask: saving mask to stack. Stack size %d", maskStack.size()); //$NON-NLS-1$
        }
        if (mask == null) {
            mask = BitmapAllocationHelper.createBlankBitmapLike(view.getPhoto());
            // The new blank mask has no bytes yet, so reloadMask returns without change until the
            // next compression finishes.
            maskBytes = null;
        }
        maskSaving = false;
    }

    private void recordTouch(long time, float x, float y) {
        lastTouchTime = time;
        touchX = x;
        touchY = y;
    }

    public void endTouch() {
        touchDown = false;
    }

    /**
     * Only marks the controller released and queues cleanup, so messages already in the worker
     * queue still run first.
     */
    public void releaseController() {
        released = true;
        workHandler.post(this::releaseMask);
    }

    public Bitmap getMask() {
        return mask;
    }

    public Handler getHandler() {
        return workHandler;
    }

    /**
     * The kill point is the last recorded position, not the coordinates of the ACTION_UP event.
     * Other events refresh that position at most once every 250 ms. For example, a move 100 ms
     * after the last recorded one is ignored.
     */
    public void onTouch(MotionEvent event, float x, float y) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = true;
            recordTouch(System.currentTimeMillis(), x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            float eventX = touchX, eventY = touchY;
            // bounds must already be set by updateBounds. Taps outside the photo rectangle are
            // dropped.
            if (touchDown && bounds.contains(eventX, eventY)) {
                startColorKill((int) eventX, (int) eventY);
            }
            touchDown = false;
        } else {
            if ((System.currentTimeMillis() - lastTouchTime) >= 250) {
                recordTouch(System.currentTimeMillis(), x, y);
            }
        }
        view.invalidate();
    }

    @Override
    public boolean handleMessage(Message msg) {
        ValdeRoLog.warning("ColorKillController", "handleMessage: %s", msg); //$NON-NLS-1$
        switch (msg.what) {
            // Runs on the constructing thread. It passes the photo to the killer before starting
            // the work on the worker thread.
            case COLOR_KILL_CREATE: {
                if (released) break;
                colorKiller.setPhoto(view.getPhoto());
                workHandler.obtainMessage(COLOR_KILL_START, msg.obj).sendToTarget();
                break;
            }
            // Runs on the worker thread. The lock keeps undo, reset and reloadMask from changing
            // mask or the stack during the kill.
            case COLOR_KILL_START: {
                SelectedPoint point = (SelectedPoint) msg.obj;
                synchronized (this) {
                    prepareMask();
                    colorKiller.setMask(mask);
                    colorKiller.setColor(point.color);
                    colorKiller.killColor(point.x, point.y);

                    compressAsync();
                }

                // This listener call runs on the worker thread, while onColorKillStarted and
                // onColorKillFinished run on the thread that delivers touches and the constructing
                // thread.
                if (colorKillListener != null) colorKillListener.onMaskChanged();

                uiHandler.obtainMessage(COLOR_KILL_CONTINUE).sendToTarget();
                break;
            }
            case COLOR_KILL_CONTINUE: {
                onColorKillFinished();
                break;
            }
        }
        return true;
    }

    public boolean hasMask() {
        return mask != null;
    }

    /**
     * Replaces the mask bitmap with a fresh decode of the latest compressed bytes. If no bytes
     * exist, the current mask is left as it is.
     */
    public synchronized void reloadMask() {
        byte[] bytes = waitForMask();
        boolean hasMask = bytes != null;
        ValdeRoLog.info("ColorKillController", "reloadMask: hasMask=%b", hasMask); //$NON-NLS-1$
        if (!hasMask) return;
        BitmapAllocationHelper.recycle(mask);
        mask = BitmapAllocationHelper.decodeBitmap(bytes);
    }

    /**
     * Waits for any pending compression so that a late write cannot bring back maskBytes after
     * they are cleared.
     */
    public synchronized void reset() {
        ValdeRoLog.info("ColorKillController", "reset"); //$NON-NLS-1$
        maskReady.block();
        BitmapAllocationHelper.recycle(mask);
        mask = null;
        maskBytes = null;
        maskStack.clear();
    }

    public synchronized void clearStack() {
        maskStack.clear();
    }

    public void setListener(ColorKillListener listener) {
        colorKillListener = listener;
    }

    public void updateBounds() {
        Bitmap photo = view.getPhoto();
        bounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
    }

    /**
     * The current mask is always dropped. If the stack is empty, the mask stays null and the next
     * kill starts from a blank mask. Otherwise the newest saved bytes become both maskBytes and
     * the decoded mask. With the two-entry stack from prepareMask, undo gives back the mask after
     * kill two, then after kill one, then no mask.
     */
    public synchronized void undo() {
        ValdeRoLog.info("ColorKillController", "undo: stack size %d", maskStack.size()); //$NON-NLS-1$
        if (mask != null) {
            maskReady.block();
            BitmapAllocationHelper.recycle(mask);
            mask = null;
        } else {
            ValdeRoLog.info("ColorKillController", "undo: nothing to do"); //$NON-NLS-1$
            return;
        }

        if (maskStack.isEmpty()) return;

        maskReady.block();
        long start = System.currentTimeMillis();
        maskBytes = maskStack.remove(maskStack.size() - 1);
        mask = BitmapAllocationHelper.decodeBitmap(maskBytes);
        ValdeRoLog.info("ColorKillController", "undo: restoring from stack time %d ms", System.currentTimeMillis() - start); //$NON-NLS-1$
    }

    private static final int COLOR_KILL_CREATE = 2;
    private static final int COLOR_KILL_START = 3;
    private static final int COLOR_KILL_CONTINUE = 4;

    public interface ColorKillListener {
        void onColorKillStarted();

        void onColorKillFinished();

        void onMaskChanged();
    }

    /**
     * The tapped pixel and its photo color, carried from onTouch to the worker in a message's obj.
     */
    private class SelectedPoint {
        int color;
        int x;
        int y;
    }
}
