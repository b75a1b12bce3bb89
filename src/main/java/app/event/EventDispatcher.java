/*
 * Keeps listeners per event type string and delivers events to them, either inline on the caller's
 * thread or by posting one DispatchRunnable per listener to a ThreadController. Both dispatch
 * paths set the event's target to this dispatcher first and return true.
 */
package app.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public class EventDispatcher {
    /**
     * The lists are copy-on-write, so a listener may add or remove listeners while a dispatch
     * iterates; the running loop keeps its snapshot.
     */
    private final Map<String, List<EventListener<Event>>> myListenersMap = new HashMap<>();

    public final void addEventListener(String eventType, EventListener<Event> eventListener) {
        List<EventListener<Event>> eventListeners = myListenersMap.get(eventType);
        if (eventListeners == null) {
            eventListeners = new CopyOnWriteArrayList<>();
            myListenersMap.put(eventType, eventListeners);
        }
        eventListeners.add(eventListener);
    }

    /*
    * Dispatch event. It is synchronous call. It returns after all event listeners handled this event
*/
    public final boolean dispatchEvent(Event event) {
        List<EventListener<Event>> eventListeners = myListenersMap.get(event.getType());

        event.setTarget(this);

        if (eventListeners != null) {
            for (EventListener<Event> listener: eventListeners) {
                 listener.onEvent(event);
            }

        }
        return true;
    }

    public final boolean hasEventListener(String eventType) {
        List<EventListener<Event>> eventListeners = myListenersMap.get(eventType);
        // A type's list stays in the map after its last listener is removed, so emptiness must be
        // checked as well as null.
        return eventListeners != null && !eventListeners.isEmpty();
    }

    public final void removeEventListener(String eventType, EventListener<Event> eventListener) {
        List<EventListener<Event>> eventListeners = myListenersMap.get(eventType);
        if (eventListeners != null) {
            eventListeners.remove(eventListener);
        }
    }

    /*
    * Dispatch event asynchronously
    */
    public final boolean dispatchEvent(Event event, ThreadController threadController) {
        List<EventListener<Event>> eventListeners = myListenersMap.get(event.getType());

        event.setTarget(this);

        if (eventListeners != null) {
            for (EventListener<Event> listener: eventListeners) {
                // Listeners run later, in the controller's order; changes to the list after this
                // loop do not affect posts already made.
                threadController.post(new DispatchRunnable(listener, event));
            }
        }
        return true;
    }

}
