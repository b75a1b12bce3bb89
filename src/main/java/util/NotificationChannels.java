package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
   /**
    * Below API 26 nothing is created; an existing channel with the same id is left unchanged.
    */
   public static void createChannel(Context context, String id, String name, String decription, int importance) {
      NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26 && mNotificationManager.getNotificationChannel(id) == null) {
         NotificationChannel mChannel = new NotificationChannel(id, name, importance);
         mChannel.setDescription(decription);
         mNotificationManager.createNotificationChannel(mChannel);
      }

   }
}
