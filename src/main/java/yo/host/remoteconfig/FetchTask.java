/*
 * Task that starts a Firebase Remote Config fetch with the given cache expiration in seconds. It
 * finishes when Firebase reports completion: done on success, errorFinish with a generic RsError
 * on failure. Fetched values are not activated here.
 */
package yo.host.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.DebugLog;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;

public class FetchTask extends Task2 {
   private long cacheExpiration;


   public FetchTask(long cacheExpiration) {
      this.cacheExpiration = cacheExpiration;
   }

   private void onFetchComplete(Task task) {
      if(!task.isSuccessful()) {
         DebugLog.logSevere("Remote config fetch failed");
         this.errorFinish(new RsError("error", "Error"));
      } else {
         this.done();
      }
   }

   protected void doStart() {
      FirebaseRemoteConfig.getInstance().fetch(this.cacheExpiration).addOnCompleteListener(task -> this.onFetchComplete(task));
   }
}
