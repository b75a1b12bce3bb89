package yo.notification;

import android.app.NotificationManager;
import android.content.Context;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.host.options.NotificationOptions;
import yo.lib.model.repository.Options;
import yo.notification.forecast.ForecastNotifier;

/**
 * Keeps the ongoing notification's weather current: it follows the home location's weather and
 * reposts the notification on each change while notifications are on.
 */
public class NotificationHelper {
    private final Context context;
    private final EventListener<Event> changeListener = event -> update();
    private boolean started;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void start() {
        if (started) return;
        started = true;
        ForecastNotifier.start(changeListener);
        Options.getRead().onChange.addListener(changeListener);
        update();
    }

    private void update() {
        if (!NotificationOptions.isEnabled()) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ForecastNotifier.NOTIFICATION_ID, ForecastNotifier.buildNotification(context));
    }
}
