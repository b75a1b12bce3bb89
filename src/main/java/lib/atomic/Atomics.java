package lib.atomic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter that any thread may step; acquire adds one.
 */
public final class Atomics {
    private final AtomicInteger value;

    private Atomics(int initial) {
        value = new AtomicInteger(initial);
    }

    public static Atomics create(int initial) {
        return new Atomics(initial);
    }

    public void acquire() {
        value.incrementAndGet();
    }

    public int count() {
        return value.get();
    }
}
