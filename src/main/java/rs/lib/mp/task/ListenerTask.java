/*
 * Task that only calls an optional StartListener from doStart and never finishes itself, so the
 * listener must end it.
 */
package rs.lib.mp.task;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Runs listener when started.
 * @param listener the callback
 */
public final class ListenerTask extends Task2 {
    private ListenerTask.StartListener listener;


    protected void doStart() {
        StartListener listener = this.listener;
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    public ListenerTask(StartListener listener) {
        super();
        this.listener = listener;
    }

    public ListenerTask(StartListener listener, int mask, DefaultConstructorMarker marker) {
        // When bit 0 of mask is set, the listener argument is ignored and null is used.
        this((mask & 1) != 0 ? null : listener);
    }

    public ListenerTask() {
        this(null, 1, null);
    }

    public interface StartListener {
        void onStarted(ListenerTask task);
    }
}
