/*
 * Broadcast receiver that logs each intent it gets and removes the notification with id 32 through
 * the system NotificationManager, whatever the intent holds.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logFormat(CancelNotificationReceiver.class.getSimpleName(), "onReceive");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(32);
    }
}
