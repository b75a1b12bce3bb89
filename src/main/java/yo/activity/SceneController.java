/*
 * Every method is empty or returns false: the controller reports itself neither busy nor done, and
 * attach, detach, reset and cancel have no effect.
 */
package yo.activity;

import yo.app.AppController;

public class SceneController {

    public SceneController(AppController appController) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isDone() {
        return false;
    }

    public void attach(ImmediateTask task) {
    }

    public void detach() {
    }

    public void reset() {
    }

    public void cancel() {
    }
}
