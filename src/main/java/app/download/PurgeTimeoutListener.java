/*
 * Reacts to a purge timeout: with Flags.extraFlag set it throws a timeout exception, otherwise it
 * only records that exception with Crashlytics and returns.
 */
package app.download;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.x.EventListener;

public final class PurgeTimeoutListener implements EventListener<Object> {
    PurgeTimeoutListener() {
    }

    @Override
    public void onEvent(Object value) {
        IllegalStateException illegalStateException = new IllegalStateException("File purge timeout");
        if (Flags.extraFlag) {
            throw illegalStateException;
        } else {
            Crashlytics.Companion.recordException(illegalStateException);
        }
    }
}
