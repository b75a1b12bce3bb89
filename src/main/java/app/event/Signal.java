/*
 * Holds an ordered listener list and calls each listener with a value on dispatch. A listener
 * removed while a dispatch runs is only marked in removedDuringDispatch, skipped for the rest of
 * that pass and taken out of the list when the pass ends. Once listeners are marked the same way
 * right after their first call. With checking enabled, add, remove and dispatch first call prepare
 * on the registered thread controller.
 */
package app.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.core.DebugLog;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;

public class Signal<T> {
    private boolean checkEnabled;
    private boolean dispatching;
    private ArrayList<EventListener<T>> listeners = new ArrayList<>();
    private Set<EventListener<T>> removedDuringDispatch = new HashSet<>();
    private Set<EventListener<T>> onceListeners = new HashSet<>();

    public Signal(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    /**
     * Bit 0 of the mask selects the default, checking off.
     */
    public Signal(boolean checkEnabled, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1 gives checking off whatever checkEnabled is, while mask 0 keeps
        // checkEnabled.
        this((mask & 1) == 0 && checkEnabled);
    }

    public Signal() {
        this(false);
    }

    private final void checkThread() {
        if (checkEnabled) {
            ThreadController controller = ControllerRegistry.getController();
            if (controller != null) {
                controller.prepare();
            }
        }
    }

    private final void addInternal(EventListener<T> eventListener, boolean isOnce) {
        checkThread();
        synchronized (this) {
            // The once mark is set before the duplicate check, so re-adding a listener that is
            // already present as once makes it once.
            if (isOnce) {
                this.onceListeners.add(eventListener);
            }
            if (!this.listeners.contains(eventListener)) {
                this.listeners.add(eventListener);
                return;
            }
            // A listener already in the list but pending removal is being re-added during a
            // dispatch, so clearing its removal mark keeps it; any other duplicate is only logged.
            if (!this.removedDuringDispatch.contains(eventListener)) {
                DebugLog.logSevere("Signal.add(), listener is already added");
                DebugLog.logCurrentStack();
                return;
            }
            this.removedDuringDispatch.remove(eventListener);
        }
    }

    public final void addCallback(Function1<? super T, Unit> listener) {
        addListener(ListenerFactory.fromLambda(new FunctionListener(listener)));
    }

    public final void addListener(EventListener<T> eventListener) {
        addInternal(eventListener, false);
    }

    public final void addOnceCallback(Function1<? super T, Unit> listener) {
        addOnceListener(ListenerFactory.fromLambda(new OnceFunctionListener(listener)));
    }

    public final void addOnceListener(EventListener<T> eventListener) {
        if (eventListener != null) {
            addInternal(eventListener, true);
        }
    }

    public static void dispatchDefault(Signal signal, Object value, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: dispatch");
        }
        // Bit 0 means the value argument was omitted, so null is dispatched instead.
        if ((mask & 1) != 0) {
            value = null;
        }

        signal.dispatch(value);
    }

    public final void dispatchNull() {
        dispatchDefault(this, null, 1, null);
    }

    public final void dispatch(T t) {
        checkThread();
        synchronized (this) {
            dispatching = true;
        }
        // The count is taken before the loop, so listeners appended during this dispatch are not
        // called until the next one.
        int listenerCount = this.listeners.size();
        for (int i = 0; i < listenerCount; i++) {
            EventListener<T> listener = this.listeners.get(i);

            if (!this.removedDuringDispatch.contains(listener)) {
                listener.onEvent(t);
                // Example: with listeners [A, B once], both are called, B moves to the removal
                // set, and after the pass the list is [A].
                if (this.onceListeners.remove(listener)) {
                    this.removedDuringDispatch.add(listener);
                }
            }
        }
        // An Event is told that dispatch is complete after all listeners ran and before pending
        // removals are applied.
        if (t instanceof Event) {
            ((Event) t).dispatchComplete();
        }
        checkThread();
        synchronized (this) {
            dispatching = false;
            // Pending removals are applied under the lock once dispatching is false, then the set
            // is cleared.
            if (removedDuringDispatch.size() != 0) {
                for (EventListener<T> eventListener : removedDuringDispatch) {
                    listeners.remove(eventListener);
                }
                removedDuringDispatch.clear();
            }
        }
    }

    /**
     * Listeners pending removal still count here until the current dispatch ends.
     */
    public final boolean hasListener(EventListener<T> listener) {
        return this.listeners.contains(listener);
    }

    /**
     * True when any listener is added (Task2 finishes an error task at once when nobody listens).
     */
    public final boolean hasListeners() {
        return !this.listeners.isEmpty();
    }

    public final void removeListener(EventListener<T> eventListener) {
        checkThread();
        synchronized (this) {
            if (!dispatching) {
                this.listeners.remove(eventListener);
            } else {
                // Deferred so the index-based loop in dispatch does not shift; the listener is
                // skipped for the rest of the pass.
                this.removedDuringDispatch.add(eventListener);
            }
        }
    }

    public final void removeAll() {
        checkThread();
        synchronized (this) {
            if (!dispatching) {
                listeners.clear();
            } else {
                removedDuringDispatch.addAll(listeners);
            }
            // Once marks are dropped at once in both cases.
            onceListeners.clear();
        }
    }
}
