package rs.lib.mp.input.touch.gesture.scroll;

import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;

/**
 * A pinch: the touch event it comes from, its focus point, the scale factor since the last event
 * and its state (0 going on, 1 begun, 2 ended).
 */
public final class ScaleEvent extends Event {
    private final RsEvent source;
    private final float focusX;
    private final float focusY;
    private final float scaleFactor;
    private final int state;

    public ScaleEvent(RsEvent source, float focusX, float focusY, float scaleFactor, int state) {
        super("RsScaleChangeEvent");
        this.source = source;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scaleFactor = scaleFactor;
        this.state = state;
    }

    public RsEvent getSource() {
        return this.source;
    }

    public float getFocusX() {
        return this.focusX;
    }

    public float getFocusY() {
        return this.focusY;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    public int getState() {
        return this.state;
    }
}
