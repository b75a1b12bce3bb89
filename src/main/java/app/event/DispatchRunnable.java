package app.event;

import rs.lib.mp.RsRunnable;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Handles asynchronous event dispatch
 */
public final class DispatchRunnable implements RsRunnable {
    final Event event;
    final EventListener<Event> listener;

    DispatchRunnable(EventListener<Event> listener, Event event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        this.listener.onEvent(this.event);
    }
}
