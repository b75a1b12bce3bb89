/*
 * On API 26 and later, creates a notification channel with the given id, name, description and
 * importance, but only when no channel with that id exists yet. On older versions it does nothing.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
   public static void createChannel(Context context, String id, String name, String description, int importance) {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(id) == null) {
         NotificationChannel channel = new NotificationChannel(id, name, importance);
         channel.setDescription(description);
         notificationManager.createNotificationChannel(channel);
      }

   }
}
