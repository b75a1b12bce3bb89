/*
 * Schedules an RTC_WAKEUP alarm at a wall-clock time, choosing the strictest AlarmManager call
 * available. From API 23 it uses an exact alarm that is allowed while idle. Below that, it uses an
 * exact alarm when MemoryInfo.canUseExactAlarm() permits, otherwise an inexact set.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmHelper {
   public static void setAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
      AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      if (Build.VERSION.SDK_INT >= 23) {
         alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
      } else if (MemoryInfo.canUseExactAlarm()) {
         alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
      } else {
         alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
      }

   }
}
