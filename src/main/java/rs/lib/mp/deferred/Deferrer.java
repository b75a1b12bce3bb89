package rs.lib.mp.deferred;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

/**
 * The work queue of a thread controller. A pass runs the functions that were queued when it began;
 * functions posted while it runs wait for the next pass. What another thread posts (a background
 * task's result) is marked as such, so that a pass of this thread's own work leaves it queued.
 */
public final class Deferrer {
    private final ThreadController controller;
    private final ArrayList<Function0<?>> queue = new ArrayList<>();

    Deferrer(ThreadController controller) {
        this.controller = controller;
    }

    public void post(Function0<?> function) {
        synchronized (this) {
            this.queue.add(this.controller.isCurrentThread() ? function : new Delivery(function));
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
        flush(false);
    }

    /**
     * ownOnly runs only what this thread posted; what other threads posted waits for a full pass.
     */
    public void flush(boolean ownOnly) {
        ArrayList<Function0<?>> pass;
        synchronized (this) {
            if (this.queue.isEmpty()) return;
            pass = new ArrayList<>(this.queue);
            this.queue.clear();
            if (ownOnly) {
                for (Function0<?> function : pass) {
                    if (function instanceof Delivery) this.queue.add(function);
                }
                pass.removeIf(function -> function instanceof Delivery);
            }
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

    /**
     * A function that another thread posted.
     */
    private static final class Delivery implements Function0<Object> {
        private final Function0<?> function;

        Delivery(Function0<?> function) {
            this.function = function;
        }

        @Override
        public Object invoke() {
            return this.function.invoke();
        }
    }
}
