/*
 * Carries one listener and one event so that EventDispatcher can post the call to a thread
 * controller.
 */
package app.event;

import rs.lib.mp.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Handles asynchronous event dispatch
 */
public final class DispatchRunnable implements Task2 {
    final Event event;
    final EventListener<Event> listener;

    DispatchRunnable(EventListener<Event> listener, Event event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        // Every runnable built by one dispatch shares the same event object.
        this.listener.onEvent(this.event);
    }
}
