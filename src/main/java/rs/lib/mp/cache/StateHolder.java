package rs.lib.mp.cache;

import rs.lib.mp.x.Event;
import app.event.Signal;

public class StateHolder {
    /**
     * The Signal is created once and shared; getValue hands out this same instance to every
     * caller.
     */
    private final Signal<Event> value  = new Signal<>(false,1, null);

    public final Signal<Event> getValue() {
        return value;
    }

    /**
     *  Does nothing by default; subclasses may override.
     */
    public void reset() {}
}
