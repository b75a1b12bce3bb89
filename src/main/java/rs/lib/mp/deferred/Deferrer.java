package rs.lib.mp.deferred;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

/**
 * The work queue of a thread controller. A pass runs the functions that were queued when it began;
 * functions posted while it runs wait for the next pass.
 */
public final class Deferrer {
    private final ThreadController controller;
    private final ArrayList<Function0<?>> queue = new ArrayList<>();

    Deferrer(ThreadController controller) {
        this.controller = controller;
    }

    public void post(Function0<?> function) {
        synchronized (this) {
            this.queue.add(function);
        }
        requestApply();
    }

    /**
     * Asks the thread for a pass; a pass that finds the queue empty does nothing.
     */
    public void requestApply() {
        this.controller.doPost(this::flush, 0);
    }

    public void flush() {
        ArrayList<Function0<?>> pass;
        synchronized (this) {
            if (this.queue.isEmpty()) return;
            pass = new ArrayList<>(this.queue);
            this.queue.clear();
        }
        for (Function0<?> function : pass) {
            if (this.controller.isDisposed()) return;
            function.invoke();
        }
    }

    public void clear() {
        synchronized (this) {
            this.queue.clear();
        }
    }
}
