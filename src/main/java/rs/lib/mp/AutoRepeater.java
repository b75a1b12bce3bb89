/*
 * Runs a callback after a growing delay each time a retry is scheduled, using a single timer whose
 * tick listener calls the callback. retryCount picks the delay from the interval table and grows
 * with each scheduleNextRetry. resetRetries sets it back to zero, and cancelRetry undoes the last
 * step only while the timer is running. setEnabled pauses or resumes a pending retry, and dispose
 * detaches the tick listener.
 */
package rs.lib.mp;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.MinuteTimer;

/**
 * Re-runs a task after growing delays between retries.
 */
public final class AutoRepeater {
    /**
     * Delays in seconds, indexed by retry count; any count past the end uses the last entry, 1800.
     */
    private static final int[] retryIntervalsSec = {1, 5, 10, 60, 300, 900, 1800};

    public static final Companion Companion = new Companion();
    public String name;

    private Task2 callback;
    private final int[] intervals = retryIntervalsSec;

    private int retryCount;

    private final EventListener<Event> retryListener;

    private boolean enabled;

    private final MinuteTimer timer = new MinuteTimer(1000L, 1);

    public AutoRepeater(Task2 callback) {
        this.callback = callback;
        this.retryListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                Log2.info("AutoRepeater.onRetryTick(), name=" + AutoRepeater.this.name);
                onRetryTick(AutoRepeater.this);
            }
        };
        this.timer.onTick.addListener(this.retryListener);
    }

    public final void setEnabled(boolean isEnabled) {
        Log2.info("AutoRepeater." + this.name + ", isEnabled=" + isEnabled);
        if (this.enabled != isEnabled) {
            this.enabled = isEnabled;
            // With no retry pending only the flag changes; the timer is restarted only for a retry
            // that has already been counted.
            if (this.retryCount != 0) {
                if (!isEnabled) {
                    this.timer.stop();
                    return;
                }
                long delayMs = computeDelayMs(this.retryCount);
                Log2.info("AutoRepeater.start(), intervalMs=" + delayMs + ", name=" + this.name);
                this.timer.stop();
                this.timer.setDelay(delayMs);
                this.timer.start();
            }
        }
    }

    public final void cancelRetry() {
        if (this.timer.isRunning()) {
            this.retryCount--;
            this.timer.stop();
        }
    }

    public final void scheduleNextRetry() {
        // The delay is read before the count grows: the first call uses index 0 and waits 1000 ms,
        // the second waits 5000 ms, and from the seventh call on each waits 1 800 000 ms.
        long delayMs = computeDelayMs(this.retryCount);
        this.retryCount++;
        this.timer.stop();
        this.timer.setDelay(delayMs);
        Log2.info("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + delayMs + ", name=" + this.name);
        this.timer.start();
    }

    public final void resetRetries() {
        this.retryCount = 0;
        this.timer.stop();
    }

    public final boolean isRunning() {
        return this.timer.isRunning();
    }

    private final void fireCallback() {
        this.callback.run();
    }

    public final void dispose() {
        this.timer.stop();
        this.timer.onTick.removeListener(this.retryListener);
    }

    private final long computeDelayMs(int retry) {
        int[] intervals = this.intervals;
        int seconds = intervals[intervals.length - 1];
        // A count of 3 gives 60 s, while a count of 9 is past the table and falls back to 1800 s.
        if (retry < intervals.length) {
            seconds = intervals[this.retryCount];
        }
        return ((long) seconds) * 1000;
    }

    public static final void onRetryTick(AutoRepeater autoRepeater) {
        autoRepeater.fireCallback();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
