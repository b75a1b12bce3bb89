/*
 * Function0 adapter that, when invoked, passes the KeyEvent and timestamp captured at construction
 * to the receiver's runDispatchKey and always returns null.
 */
package yo.tv;

import android.view.KeyEvent;

import kotlin.jvm.functions.Function0;

public final class TvKeyEventAction implements Function0 {
    public final TvFragment.KeyEventHandler receiver;
    public final KeyEvent keyEvent;
    public final long timestamp;

    public TvKeyEventAction(TvFragment.KeyEventHandler fragment, KeyEvent keyEvent, long timestamp) {
        this.receiver = fragment;
        this.keyEvent = keyEvent;
        this.timestamp = timestamp;
    }

    @Override
    public final Object invoke() {
        receiver.runDispatchKey(keyEvent, timestamp);
        return null;
    }
}
