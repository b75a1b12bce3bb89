/*
 * Base event with a string type, a settable target and a public consumed flag. dispatchComplete
 * sets the dispatched flag and then calls the doDispatchComplete hook, which subclasses may
 * override. The no-argument constructor goes through the marker constructor, which gives a null
 * type.
 */
package rs.lib.mp.x;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class Event {
    public static final EventCompanion Companion = new EventCompanion((DefaultConstructorMarker) null);
    /**
     * Of these constants, only CHANGE is exposed, through the companion's getChange.
     */
    private static final String ADDED = "added";
    private static final String CHANGE = "change";
    private static final String RESIZE = "resize";
    private static final String RENDER = "render";

    private Object target;
    private String type;
    private boolean myIsDispatched;

    public boolean consumed;

    public Event(String type) {
        this.type = type;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public final String getType() {
        return this.type;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    protected final boolean getMyIsDispatched() {
        return this.myIsDispatched;
    }

    protected final void setMyIsDispatched(boolean myIsDispatched) {
        this.myIsDispatched = myIsDispatched;
    }

    /**
     * The flag is set before the hook runs, so the hook already sees getMyIsDispatched as true.
     */
    public final void dispatchComplete() {
        this.myIsDispatched = true;
        this.doDispatchComplete();
    }

    protected void doDispatchComplete() {
    }

    public Event(String type, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask selects the default type, which is null.
        this(1 != (mask & 1) ? type : null);
    }

    public Event() {
        this((String) null, 1, (DefaultConstructorMarker) null);
    }

    public static final class EventCompanion {
        private EventCompanion() {
        }

        public final String getChange() {
            return Event.CHANGE;
        }

        /**
         * The type of an event made without one (null).
         */
        public final String getDefaultType() {
            return null;
        }

        public EventCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
