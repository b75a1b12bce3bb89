/*
 * Static helpers for runtime permission checks and URI grant checks, taking a persistable read and
 * write URI grant, and obtaining the AppWidgetManager in a way that depends on the API level.
 */
package util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

public class AppPermissions {
   public static boolean hasPermission(Context context, String permissionName) {
      // Before API 23 permissions are granted at install time, so no runtime check is made and
      // true is returned.
      if (Build.VERSION.SDK_INT < 23) {
         return true;
      } else {
         return context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
      }
   }

   public static boolean hasReadUriPermission(Context context, Uri uri) {
      // Checks against the pid and uid from Binder; outside an incoming binder call these are this
      // process's own ids.
      int result = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return result == PackageManager.PERMISSION_GRANTED;
   }

   public static boolean hasWriteUriPermission(Context context, Uri uri) {
      // Read and write flags are requested together here, unlike the read-only check above.
      int result = context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      return result == PackageManager.PERMISSION_GRANTED;
   }

   public static void takeUriPermission(Context context, Uri uri) {
      int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      // Asks to persist both read and write access for the URI.
      context.getContentResolver().takePersistableUriPermission(uri, flags);
   }

   public static AppWidgetManager getAppWidgetManager(Context context) {
      // Below API 21 uses AppWidgetManager.getInstance; from API 21 on it takes the system
      // service.
      return Build.VERSION.SDK_INT < 21 ? AppWidgetManager.getInstance(context) : (AppWidgetManager)context.getSystemService(Context.APPWIDGET_SERVICE);
   }
}
