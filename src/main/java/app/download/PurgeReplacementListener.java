/*
 * Waits for the purge queue to finish, then cancels the task it was built with and starts the
 * manager's current purge task.
 */
package app.download;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;

public final class PurgeReplacementListener implements EventListener<Event> {
    final Task2 purgeTask;

    PurgeReplacementListener(Task2 purgeTask) {
        this.purgeTask = purgeTask;
    }

    @Override
    public void onEvent(Event event) {
        purgeTask.cancel();
        FilePurgeManager.purge(FilePurgeManager.instance);
    }
}
