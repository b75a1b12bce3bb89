package app.core.timer;

import java.util.ArrayList;

import app.core.time.TickEvent;

/**
 * Events that run once their delay has passed. The queue's time moves on with tick(deltaMs), or
 * with tick() by the wall clock since the previous tick. Cancelling or disposing drops events:
 * they run with wasDropped true.
 */
public class TimerQueue {
    private final ArrayList<TickEvent> myEvents = new ArrayList<>();
    private long myTime;
    private long myLastWallMs = -1;

    public long getTime() {
        return myTime;
    }

    public TickEvent schedule(TickEvent event) {
        event.dueMs = myTime + event.delayMs;
        int i = myEvents.size();
        while (i > 0 && myEvents.get(i - 1).dueMs > event.dueMs) {
            i--;
        }
        myEvents.add(i, event);
        return event;
    }

    public void cancel(TickEvent event) {
        if (event == null || !myEvents.remove(event)) {
            return;
        }
        event.run(true);
    }

    public boolean isEmpty() {
        return myEvents.isEmpty();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        long delta = myLastWallMs == -1 ? 0 : now - myLastWallMs;
        myLastWallMs = now;
        tick(delta);
    }

    public void tick(long deltaMs) {
        myTime += deltaMs;
        while (!myEvents.isEmpty() && myEvents.get(0).dueMs <= myTime) {
            TickEvent event = myEvents.remove(0);
            event.run(false);
        }
    }

    public void dispose() {
        ArrayList<TickEvent> events = new ArrayList<>(myEvents);
        myEvents.clear();
        for (TickEvent event : events) {
            event.run(true);
        }
    }
}
