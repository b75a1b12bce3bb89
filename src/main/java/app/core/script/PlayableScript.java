package app.core.script;

import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A script played frame by frame on its own 16 ms ticker: while it runs and plays, each tick calls
 * onUpdate, and ticker.getDeltaMs() tells the time of that frame. The ticker stops when the script
 * pauses or ends.
 */
public abstract class PlayableScript extends Script {
    protected final MinuteTimer ticker = new MinuteTimer(16L);
    private final EventListener<Event> tickListener = e -> onUpdate(e);

    protected PlayableScript() {
        ticker.onTick.addListener(tickListener);
        onFinishSignal.addListener(e -> ticker.stop());
    }

    protected void onUpdate(Event e) {
    }

    @Override
    protected void doStart() {
        applyTicker();
    }

    @Override
    protected void doPlay(boolean play) {
        applyTicker();
    }

    private void applyTicker() {
        if (isRunning() && isPlay()) {
            ticker.start();
        } else {
            ticker.stop();
        }
    }
}
