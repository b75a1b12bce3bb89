package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import yo.notification.forecast.ForecastNotifier;

/**
 * Keeps the ongoing notification on screen while HostManager wants it shown: started when the
 * notification is enabled and stopped when it is not. It runs in the foreground under the
 * notification, which shows the home location's current weather (ForecastNotifier).
 */
public class OngoingNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ForecastNotifier.NOTIFICATION_ID, ForecastNotifier.buildNotification(this));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
