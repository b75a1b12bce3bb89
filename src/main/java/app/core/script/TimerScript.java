package app.core.script;

/**
 * A timer as a script: it finishes once its delay in ms has passed on its ticker.
 */
public class TimerScript extends DelayScript {
    public TimerScript(long delay) {
        super(delay);
    }
}
