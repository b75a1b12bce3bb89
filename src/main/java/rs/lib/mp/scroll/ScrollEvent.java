package rs.lib.mp.scroll;

import rs.lib.mp.x.Event;
import rs.lib.mp.display.RsEvent;

/**
 * Scroll event with its source event, the pair of motion events e1 and e2
 * and the scroll deltas along the X and Y axes.
 * @param sourceEvent - source event.
 * @param deltaX - the scroll delta along the X axis.
 * @param deltaY - the scroll delta along the Y axis.
 */
public final class ScrollEvent extends Event {
    private final RsEvent sourceEvent;
    private final RsEvent event1;
    private final RsEvent event2;
    private final float deltaX;
    private final float deltaY;

    /**
     * event1 is stored but has no getter here; only the source event, event2 and both deltas can
     * be read back.
     */
    public ScrollEvent(RsEvent sourceEvent, RsEvent event1, RsEvent event2, float deltaX, float deltaY) {
        // Every scroll event carries the fixed type name "RsScrollEvent".
        super("RsScrollEvent");
        this.sourceEvent = sourceEvent;
        this.event1 = event1;
        this.event2 = event2;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    /**
     * Returns the X-axis scroll delta passed to the constructor.
     */
    public float getChange() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public RsEvent getEvent2() {
        return event2;
    }

    public RsEvent getSourceEvent() {
        return sourceEvent;
    }
}
