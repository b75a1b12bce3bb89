/*
 * Template whose final notify methods forward to the subclass hooks onExecute and onComplete.
 */
package rs.lib.mp.task;

public abstract class ExecutionCallbacks {
    public final void notifyComplete() {
        this.onComplete();
    }

    public final void notifyExecute() {
        this.onExecute();
    }

    protected abstract void onComplete();

    protected abstract void onExecute();
}
