/*
 * Task that, when run, sets Firebase Remote Config defaults from an XML resource id. Any exception
 * is recorded to Crashlytics and not rethrown.
 */
package yo.host.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.task.DelayedTask;
import rs.lib.mp.Crashlytics;

public class SetDefaultsTask extends DelayedTask<Object> {
   private int defaultsResId;


   public SetDefaultsTask(int defaultsResId) {
      this.defaultsResId = defaultsResId;
   }

   @Override
   protected void doRun() {
      try {
         FirebaseRemoteConfig.getInstance().setDefaults(this.defaultsResId);
      } catch (Exception e) {
         Crashlytics.recordException(e);
      }

   }
}
