/*
 * Alarm broadcast receiver that logs the event and hands a new RainCheckTask to the host's
 * requestLoadWithCallback, which runs the rain controller's automatic-check handler.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;

import yo.host.HostManager;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        DebugLog.logFormat("RainCheckAlarmReceiver", "onReceiver");
        HostManager.getInstance().requestLoadWithCallback(new RainCheckTask());
    }
}
