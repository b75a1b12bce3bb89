package app.core.script;

import app.core.time.Ticker;
import app.event.Signal;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * A piece of behaviour that runs over time, such as an actor's walk: it is started, gets ticks
 * while it runs and plays, and ends by finishing or by being cancelled. Either end calls doFinish
 * (after doCancel on a cancel, with isCancelled true), onFinishCallback, and sends a ScriptEvent
 * through onFinishSignal. While doFinish runs, isRunning is false already, so a late callback or a
 * cancel that doFinish sets off (say, the actor's next script replacing this one) is ignored.
 */
public abstract class Script {
    public interface Callback {
        void run(Script script);
    }

    public static class ScriptEvent extends Event {
        public final Script script;

        public ScriptEvent(String type, Script script) {
            super(type);
            this.script = script;
        }
    }

    public final Signal<Event> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;
    protected boolean myIsRunning;
    protected boolean myIsCancelled;
    protected boolean myIsPlay = true;
    /**
     * The script this one waits on (ScriptBase.runSubScript): it gets this script's ticks and
     * play flag, and is cancelled when this script ends.
     */
    Script mySubScript;
    private Ticker myTicker;
    private final EventListener<Event> tickerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            tick(myTicker.deltaMs);
        }
    };

    public final void start() {
        if (myIsRunning) {
            return;
        }
        myIsRunning = true;
        myIsCancelled = false;
        doStart();
    }

    public final void cancel() {
        if (!myIsRunning) {
            return;
        }
        myIsCancelled = true;
        doCancel();
        myIsRunning = false;
        doFinish();
        end();
    }

    public final void finish() {
        if (!myIsRunning) {
            return;
        }
        myIsRunning = false;
        doFinish();
        end();
    }

    private void end() {
        Script sub = mySubScript;
        if (sub != null) {
            mySubScript = null;
            sub.cancel();
        }
        Callback callback = onFinishCallback;
        if (callback != null) {
            callback.run(this);
        }
        onFinishSignal.dispatch(new ScriptEvent("finish", this));
    }

    public final boolean isRunning() {
        return myIsRunning;
    }

    public final boolean isCancelled() {
        return myIsCancelled;
    }

    public final boolean isPlay() {
        return myIsPlay;
    }

    public final void setPlay(boolean value) {
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        doPlay(value);
        Script sub = mySubScript;
        if (sub != null) {
            sub.setPlay(value);
        }
    }

    /**
     * time is the ms passed since the last tick; a running script hears it only while it plays.
     */
    public final void tick(long time) {
        if (myIsRunning && myIsPlay) {
            doTick(time);
            Script sub = mySubScript;
            if (sub != null && myIsRunning) {
                sub.tick(time);
            }
        }
    }

    /**
     * Drives the script by the ticker: each tick passes the ms since the last one. A script run
     * by an actor gets its ticks from the actor instead and has no ticker.
     */
    public final void setTicker(Ticker value) {
        if (myTicker == value) {
            return;
        }
        if (myTicker != null) {
            myTicker.onTick.removeListener(tickerListener);
        }
        myTicker = value;
        if (value != null) {
            value.onTick.addListener(tickerListener);
        }
    }

    public final Ticker getTicker() {
        return myTicker;
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doTick(long time) {
    }
}
