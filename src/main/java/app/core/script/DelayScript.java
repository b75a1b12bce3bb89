package app.core.script;

/**
 * Finishes once its delay in ms has passed in ticks while it plays; a paused delay waits.
 */
public class DelayScript extends Script {
    private long myDelay;
    private long myElapsed;

    public DelayScript(long delay) {
        myDelay = delay;
    }

    public void setDelay(long value) {
        myDelay = value;
    }

    public long getDelay() {
        return myDelay;
    }

    @Override
    protected void doStart() {
        myElapsed = 0;
        if (myDelay <= 0) {
            finish();
        }
    }

    @Override
    protected void doTick(long delta) {
        myElapsed += delta;
        if (myElapsed >= myDelay) {
            finish();
        }
    }
}
