/*
 * Fades a display object's alpha from its current value to 1 (in) or to 0 (out), linearly in time,
 * driven by a timer ticking every 16 ms. start does what must happen before a fade in shows: it
 * adds the target to the container and makes it visible. step, on each tick, sets the alpha. After
 * a fade out it hides and removes the target, then dispatches onComplete. Set the direction and
 * container before calling start.
 */
package rs.lib.gl.display;

import android.os.SystemClock;

import app.event.Signal;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Fades a display object in (direction 1) or out (direction 2) over a quarter of a second. With a
 * container it is added to that container before fading in and removed from it after fading out.
 * onComplete is sent when a fade ends.
 */
public final class Tweener {
    public static final int DIRECTION_IN = 1;
    public static final int DIRECTION_OUT = 2;
    private static final long DURATION_MS = 250;

    public final Signal<Event> onComplete = new Signal<>();
    private final DisplayObject target;
    private final MinuteTimer timer = new MinuteTimer(16);
    private DisplayObjectContainer container;
    private int direction = DIRECTION_IN;
    private float fromAlpha;
    private long startMs;

    private final EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            step();
        }
    };

    public Tweener(DisplayObject target) {
        this.target = target;
        timer.onTick.addListener(tickListener);
    }

    public void setContainer(DisplayObjectContainer container) {
        this.container = container;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    public void start() {
        if (direction == DIRECTION_IN) {
            if (container != null && target.parent != container) {
                container.addChild(target);
            }
            target.setVisible(true);
        }
        // Starting from the current alpha means a fade begun partway through another continues
        // from the partly faded value instead of jumping.
        fromAlpha = target.getAlpha();
        startMs = SystemClock.uptimeMillis();
        timer.start();
    }

    private void step() {
        // t is the elapsed time as a fraction of 250 ms, capped at 1. At 125 ms t is 0.5, so a
        // fade out from alpha 0.8 shows 0.4.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - startMs) / (float) DURATION_MS);
        float toAlpha = direction == DIRECTION_IN ? 1f : 0f;
        target.setAlpha(fromAlpha + (toAlpha - fromAlpha) * t);
        // Because t is capped, the last tick sets exactly 1 or 0 before the timer stops.
        if (t < 1f) {
            return;
        }
        timer.stop();
        // The target is hidden and removed only after a fade out; a fade in leaves it where start
        // added it.
        if (direction == DIRECTION_OUT) {
            target.setVisible(false);
            if (container != null && target.parent == container) {
                container.removeChild(target);
            }
        }
        onComplete.dispatch(null);
    }
}
