/*
 * Clears the purge manager's current task when the purge it was attached to signals finish, so a
 * new purge can be scheduled.
 */
package app.download;

import app.core.DebugLog;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

public final class PurgeFinishedListener implements EventListener<Event> {
    PurgeFinishedListener() {
    }

    @Override
    public void onEvent(Event event) {
        DebugLog.logDebug("FilePurgeManager, purge finished");
        FilePurgeManager.setCurrentTask(FilePurgeManager.instance, null);
    }
}
