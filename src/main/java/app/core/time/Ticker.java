package app.core.time;

import android.os.SystemClock;

import app.core.timer.TimerQueue;
import app.event.Signal;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A clock for things that move on the stage: while it plays it ticks about 60 times a second on
 * the thread that started it, adding the time since the last tick to its time. Paused time does
 * not count.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();
    /**
     * Milliseconds played so far.
     */
    public long time;
    /**
     * Milliseconds between the last two ticks.
     */
    public long deltaMs;
    private final MinuteTimer timer = new MinuteTimer(16);
    private final TimerQueue queue = new TimerQueue();
    private long lastMs;
    private boolean play;

    private final EventListener<Event> timerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            long now = SystemClock.uptimeMillis();
            deltaMs = now - lastMs;
            lastMs = now;
            time += deltaMs;
            onTick.dispatch(e);
            queue.tick(deltaMs);
        }
    };

    public Ticker() {
        timer.onTick.addListener(timerListener);
    }

    public long getTime() {
        return time;
    }

    public void setPlay(boolean value) {
        if (play == value) {
            return;
        }
        play = value;
        if (value) {
            lastMs = SystemClock.uptimeMillis();
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * Events run by this ticker's played time.
     */
    public TimerQueue getQueue() {
        return queue;
    }

    public boolean isPlay() {
        return play;
    }

    public void dispose() {
        timer.stop();
        timer.onTick.removeListener(timerListener);
        queue.dispose();
        onTick.removeAll();
    }
}
