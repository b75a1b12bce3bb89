/*
 * A Task2 that calls done() inside doStart, so it finishes as soon as it is started.
 */
package yo.activity;

import android.content.Context;

import rs.lib.mp.task.Task2;

public class ImmediateTask extends Task2 {
    public ImmediateTask(Context context) {
    }

    @Override
    protected void doStart() {
        this.done();
    }
}
