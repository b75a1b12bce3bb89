package app.core.time;

/**
 * Something to run once, delayMs after it is scheduled on a queue (app.core.timer.TimerQueue).
 * run(true) means it was dropped: cancelled or its queue disposed before its time.
 */
public abstract class TickEvent {
    public final long delayMs;
    /**
     * The queue's time at which it is due; set when scheduled.
     */
    public long dueMs;

    public TickEvent(long delayMs) {
        this.delayMs = delayMs;
    }

    public abstract void run(boolean wasDropped);
}
