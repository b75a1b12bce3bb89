package rs.lib.mp.time;

import app.event.Signal;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.x.Event;

/**
 * Ticks every delay milliseconds on the thread that started it, repeatCount times (0: until
 * stopped). Each tick dispatches onTick.
 */
public class MinuteTimer {
    public static final String TICK = "tick";

    public final Signal<Event> onTick = new Signal<>();

    private long delay;
    private int repeatCount;
    private int currentCount;
    private boolean isRunning;
    private long startMs;
    private long lastTickMs;
    private long deltaMs;
    private int generation;

    public MinuteTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public MinuteTimer(long delay) {
        this(delay, 0);
    }

    public MinuteTimer() {
        this(1000L, 0);
    }

    public final void start() {
        if (this.isRunning) return;
        this.isRunning = true;
        this.startMs = System.currentTimeMillis();
        this.lastTickMs = this.startMs;
        ThreadController controller = ControllerRegistry.getController();
        schedule(controller != null ? controller : PlatformUtils.getSharedFactory(), ++this.generation);
    }

    private void schedule(ThreadController controller, int gen) {
        controller.schedule(() -> {
            if (gen == this.generation && this.isRunning) tick(controller, gen);
            return null;
        }, this.delay);
    }

    private void tick(ThreadController controller, int gen) {
        long now = System.currentTimeMillis();
        this.deltaMs = now - this.lastTickMs;
        this.lastTickMs = now;
        this.currentCount++;
        if (this.repeatCount > 0 && this.currentCount >= this.repeatCount) {
            this.isRunning = false;
        }
        this.onTick.dispatch(new Event(TICK));
        if (this.isRunning && gen == this.generation) schedule(controller, gen);
    }

    public final void stop() {
        this.isRunning = false;
        this.generation++;
    }

    /**
     * Sets the count back to 0; a running timer counts its delay again from now (its callers
     * start a timer, then reset it, and wait for its ticks).
     */
    public final void reset() {
        boolean running = this.isRunning;
        stop();
        this.currentCount = 0;
        if (running) start();
    }

    public final void restart() {
        reset();
        start();
    }

    public final void dispose() {
        stop();
        this.onTick.removeAll();
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    public final void setRunning(boolean value) {
        if (value) start(); else stop();
    }

    public final long getDelay() {
        return this.delay;
    }

    /**
     * A running timer goes on with the new delay from its next tick.
     */
    public final void setDelay(long delay) {
        this.delay = delay;
        if (this.isRunning) {
            stop();
            start();
        }
    }

    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public final int getCurrentCount() {
        return this.currentCount;
    }

    public final long getElapsedMs() {
        return System.currentTimeMillis() - this.startMs;
    }

    /**
     * Milliseconds between the last two ticks.
     */
    public final long getDeltaMs() {
        return this.deltaMs;
    }
}
