/*
 * Tracks one press on the attached object. Down records the local position and consumes the event,
 * and a move beyond the slop clears the press. Up calls the handler only if the press is still
 * held, the gesture wasn't cancelled and the target still reports a hit. attach first detaches any
 * earlier target, so one listener serves one object at a time.
 */
package rs.lib.gl.display;

import android.view.MotionEvent;

import app.core.DeviceProfile;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.EventListener;

/**
 * Calls a handler when a display object is tapped: pressed and released on it without the
 * finger moving farther than a few density-independent pixels. Attaching makes the object
 * interactive.
 */
public final class TapListener {
    public interface Handler {
        void handle(RsEvent e);
    }

    private static final float SLOP_DP = 10f;

    private DisplayObject target;
    private Handler handler;
    private boolean pressed;
    private float downX;
    private float downY;

    private final EventListener<RsEvent> onMotion = new EventListener<RsEvent>() {
        @Override
        public void onEvent(RsEvent e) {
            if (e.isDown()) {
                pressed = true;
                downX = e.getLocalX();
                downY = e.getLocalY();
                e.consumed = true;
            } else if (e.isMove()) {
                // The slop scales with screen density: 10 dp at density 2 is 20 px, so drifting 25
                // px on either axis ends the tap. Moving back does not restore it.
                float slop = SLOP_DP * DeviceProfile.density;
                if (Math.abs(e.getLocalX() - downX) > slop || Math.abs(e.getLocalY() - downY) > slop) {
                    pressed = false;
                }
            } else if (e.isUp()) {
                // a cancelled gesture is no tap
                boolean tap = pressed && e.getType2() != MotionEvent.ACTION_CANCEL && target != null && target.isHit();
                // The press is cleared on every up, tap or not, so the next gesture starts fresh.
                pressed = false;
                // A tap also consumes the up event before the handler runs.
                if (tap) {
                    e.consumed = true;
                    handler.handle(e);
                }
            }
        }
    };

    public void attach(DisplayObject dob, Handler handler) {
        detach();
        this.target = dob;
        this.handler = handler;
        dob.setInteractive(true);
        dob.getOnMotion().addListener(onMotion);
    }

    public void detach() {
        if (target == null) {
            return;
        }
        target.getOnMotion().removeListener(onMotion);
        target = null;
        handler = null;
        pressed = false;
    }

    public boolean isAttached() {
        return target != null;
    }
}
