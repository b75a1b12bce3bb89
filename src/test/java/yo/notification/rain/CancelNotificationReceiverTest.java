package yo.notification.rain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: the rain notification's cancel alarm, delivered to the receiver the manifest declares, removes the notification and only it. */
@RunWith(RobolectricTestRunner.class)
public class CancelNotificationReceiverTest {

    @Test
    public void cancelBroadcastRemovesTheRainNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        manager.notify(32, new Notification.Builder(app, "warnings").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Rain").build());
        manager.notify(7, new Notification.Builder(app, "ongoing").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Weather").build());
        assertEquals(2, shadowOf(manager).size());

        app.sendBroadcast(new Intent(app, CancelNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(manager).size());
        assertEquals(null, shadowOf(manager).getNotification(32));
        assertEquals("Weather", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
