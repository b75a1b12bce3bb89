/*
 * Relays the system screen-on and screen-off broadcasts to one shared signal, which callers reach
 * through the singleton instance and getScreenSignal. The receiver is registered in the static
 * initializer, so registration happens once, when the class is first initialized.
 */
package rs.lib.mp.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rs.lib.mp.AppContext;
import app.event.Signal;

public final class ScreenReceiverHolder {
    public static final ScreenReceiverHolder instance = new ScreenReceiverHolder();

    private final static Signal<Object> screenSignal = new Signal<>(false, 1, null);
    private final static Signal<Object> screenChangeSignal = new Signal<>(false, 1, null);
    private final static BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions dispatch null, so a listener learns that the screen state changed but
            // cannot tell from the payload which way.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenSignal.dispatch(null);
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenSignal.dispatch(null);
            }
        }
    };

    static {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // AppContext must already return a context when this class is first touched, or
        // registration fails inside class initialization.
        AppContext.Companion.getContext().registerReceiver(screenReceiver, filter);
    }

    private ScreenReceiverHolder() {}

    public final Signal<Object> getScreenSignal() {
        return this.screenSignal;
    }
}
