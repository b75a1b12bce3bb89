package rs.lib.gl.button;

import app.event.Signal;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A tooltip shown above a target rectangle, in its parent's coordinates. It hides itself after
 * its timeout with result RESULT_DONE; hidden by a call it ends with RESULT_CANCEL. Either way
 * onFinish is sent.
 */
public class Tooltip extends TooltipControl {
    public static final int ALIGN_DEFAULT = 0;
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_DONE = 1;

    public final Signal<Event> onFinish = new Signal<>();
    public int result = RESULT_CANCEL;
    private int alignment = ALIGN_DEFAULT;
    private float offset;
    private long timeoutMs;
    private Rect2 target;
    private MinuteTimer timer;
    private boolean shown;

    private final EventListener<Event> timeoutListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            finish(RESULT_DONE);
        }
    };

    public Tooltip() {
        setVisible(false);
    }

    public void setAlignment(int value) {
        alignment = value;
        invalidate();
    }

    /**
     * The gap between the pointer and the target.
     */
    public void setOffset(float value) {
        offset = value;
        invalidate();
    }

    /**
     * 0 keeps the tooltip until it is hidden.
     */
    public void setTimeout(long ms) {
        timeoutMs = ms;
    }

    public void setTargetBounds(Rect2 bounds) {
        target = bounds;
        invalidate();
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        setVisible(true);
        if (timeoutMs > 0) {
            timer = new MinuteTimer(timeoutMs, 1);
            timer.onTick.addListener(timeoutListener);
            timer.start();
        }
    }

    public void hide() {
        finish(RESULT_CANCEL);
    }

    private void finish(int result) {
        if (!shown) {
            return;
        }
        shown = false;
        stopTimer();
        setVisible(false);
        this.result = result;
        onFinish.dispatch(null);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer.onTick.removeListener(timeoutListener);
            timer = null;
        }
    }

    /**
     * The box is centred over the target (ALIGN_DEFAULT) with the pointer at the target's centre.
     */
    @Override
    protected void doLayout() {
        super.doLayout();
        if (target == null) {
            return;
        }
        float centerX = target.getX() + target.getWidth() / 2f;
        setX(centerX - getWidth() / 2f);
        setY(target.getY() - getHeight() - offset);
    }

    @Override
    protected void doDispose() {
        stopTimer();
        super.doDispose();
    }
}
