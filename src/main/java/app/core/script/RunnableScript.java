package app.core.script;

/**
 * Runs its runnable once when started, then finishes.
 */
public class RunnableScript extends Script {
    private final Runnable myRunnable;

    public RunnableScript(Runnable runnable) {
        myRunnable = runnable;
    }

    @Override
    protected void doStart() {
        myRunnable.run();
        finish();
    }
}
