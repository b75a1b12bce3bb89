package rs.lib.ui;

import app.event.Signal;
import app.input.inertia.InertiaTracker;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Lets a horizontal swipe run on after the finger leaves: it follows the drag (onTouchDown,
 * onTouchMove), and when startInertia is called it sends steps through onStep, each the distance
 * in pixels of one frame of a slowing glide. A new touch, stop or cancel ends the glide.
 */
public class InertiaScrollHelper {
    public static final class InertiaEvent extends Event {
        private final float delta;

        public InertiaEvent(float delta) {
            super("step");
            this.delta = delta;
        }

        public float getDelta() {
            return delta;
        }
    }

    private final Signal<InertiaEvent> onStep = new Signal<>();
    private final InertiaTracker tracker = new InertiaTracker();
    private boolean tracking;
    private final EventListener<InertiaTracker.InertiaEvent> onVelocity = e -> onStep.dispatch(new InertiaEvent(e.getChange()));

    public InertiaScrollHelper() {
        tracker.getVelocityEvent().addListener(onVelocity);
    }

    public Signal<InertiaEvent> getOnStep() {
        return onStep;
    }

    public void onTouchDown(RsEvent e) {
        tracker.stop();
        tracker.onDragStart(e);
        tracking = true;
    }

    public void onTouchMove(RsEvent e) {
        if (tracking) {
            tracker.onDragMove(e);
        }
    }

    public void onTouchUp() {
        tracking = false;
    }

    /**
     * Glides on with the speed of the last part of the drag.
     */
    public void startInertia() {
        tracker.release();
    }

    public void stop() {
        tracker.stop();
    }

    /**
     * The touch was taken away (a cancel): no glide follows.
     */
    public void cancel() {
        tracking = false;
        tracker.stop();
    }

    public void dispose() {
        tracker.getVelocityEvent().removeListener(onVelocity);
        tracker.dispose();
    }
}
