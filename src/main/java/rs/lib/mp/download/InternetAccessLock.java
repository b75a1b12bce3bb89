/*
 * Global switch that blocks downloads: HttpDownloadTask.doStart checks isLocked and fails the task
 * while it is set. setLocked fires lockChanged, with a null payload, only when the value actually
 * changes, so repeated calls with the same value are silent.
 */
package rs.lib.mp.download;

import rs.lib.mp.x.Event;
import app.event.Signal;

public final class InternetAccessLock {
    private static boolean locked;
    public static final InternetAccessLock instance = new InternetAccessLock();
    private static Signal<Event> lockChanged = new Signal<>(false, 1, null);

    private InternetAccessLock() {
    }

    public static final boolean isLocked() {
        return locked;
    }

    public static final void setLocked(boolean value) {
        if (!(locked == value)) {
            locked = value;
            lockChanged.dispatch(null);
        }
    }

    public final Signal<Event> getLockChanged() {
        return lockChanged;
    }
}
