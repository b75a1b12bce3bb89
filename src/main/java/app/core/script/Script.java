package app.core.script;

import app.event.Signal;
import rs.lib.mp.x.Event;

/**
 * A piece of behaviour that runs over time, such as an actor's walk: it is started, gets ticks
 * while it runs and plays, and ends by finishing or by being cancelled. Either end calls
 * onFinishCallback and sends a ScriptEvent through onFinishSignal.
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
    private boolean myIsCancelled;
    private boolean myIsPlay = true;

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
        end();
    }

    public final void finish() {
        if (!myIsRunning) {
            return;
        }
        doFinish();
        end();
    }

    private void end() {
        myIsRunning = false;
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
    }

    /**
     * time is the clock's time in ms; a running script hears it only while it plays.
     */
    public final void tick(long time) {
        if (myIsRunning && myIsPlay) {
            doTick(time);
        }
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
