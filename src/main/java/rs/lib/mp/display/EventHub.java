package rs.lib.mp.display;

import rs.lib.mp.x.Event;
import app.event.Signal;

/**
 * Base hub with its own event signal.
 */
public class EventHub {
    // Throws NullPointerException unless a subclass overrides it
    public boolean isEnabled() {
        throw null;
    }

    private Signal<Event> events = new Signal<>();

    public final Signal<Event> getEvents() {
        return this.events;
    }
}
