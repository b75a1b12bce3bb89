/*
 * Classifies the app as foreground, visible or background by counting started and resumed
 * activities from Application lifecycle callbacks. Start, resume, pause and stop adjust the two
 * counters. updateState then recomputes one of three state ids and dispatches stateListeners only
 * when the state changes. The signal carries no payload, so listeners read the public state field.
 * Some unbalanced callback orders are reported through DebugLog and corrected, while a negative
 * count makes updateState throw.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.core.DebugLog;
import app.event.Signal;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
   private static String logTag = "ActivityLifecycle";
   /**
    * State ids are plain ints compared with ==, and getStateName turns each one into a log label.
    */
   public static int STATE_FOREGROUND = 1;
   public static int STATE_VISIBLE = 2;
   public static int STATE_BACKGROUND = 3;
   private int resumedCount;
   private int startedCount;
   public Signal stateListeners = new Signal();
   public int state = STATE_BACKGROUND;


   /**
    * Any resumed activity means foreground, started activities with none resumed mean visible, and
    * no started or resumed activity means background. A resumed count with nothing started is
    * inconsistent and throws, e.g. started=0, resumed=1.
    */
   private int computeState() {
      int started = this.startedCount;
      if(started == 0 && this.resumedCount == 0) {
         return STATE_BACKGROUND;
      } else if(this.resumedCount > 0) {
         if(started == 0) {
            throw new IllegalStateException("started=0 and resumed=" + this.resumedCount);
         } else {
            return STATE_FOREGROUND;
         }
      } else if(this.startedCount > 0) {
         return STATE_VISIBLE;
      } else {
         throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + this.resumedCount);
      }
   }

   private void log(String message) {
      Log.d(logTag, message);
   }

   /**
    * The counts are checked first because computeState assumes both are non-negative. Listeners
    * fire only on a real change, so a second resume while already in the foreground dispatches
    * nothing.
    */
   private void updateState() {
      if(this.resumedCount < 0) {
         throw new RuntimeException("resumed < 0");
      } else if(this.startedCount < 0) {
         throw new RuntimeException("started < 0");
      } else {
         int newState = this.computeState();
         if(this.state != newState) {
            this.state = newState;
            StringBuilder builder = new StringBuilder();
            builder.append("change, this.state=");
            builder.append(this.getStateName(newState));
            this.log(builder.toString());
            this.stateListeners.dispatch(null);
         }
      }
   }

   public String getStateName(int stateId) {
      if(stateId == STATE_FOREGROUND) {
         return "foreground";
      } else if(stateId == STATE_VISIBLE) {
         return "visible";
      } else if(stateId == STATE_BACKGROUND) {
         return "background";
      } else {
         throw new IllegalStateException("Unexpected state=" + stateId);
      }
   }

   public void onActivityCreated(Activity activity, Bundle bundle) {
   }

   public void onActivityDestroyed(Activity activity) {
   }

   public void onActivityPaused(Activity activity) {
      StringBuilder builder = new StringBuilder();
      builder.append("paused, Activity=");
      builder.append(activity);
      this.log(builder.toString());
      int resumed = this.resumedCount;
      // A pause with no resumed activity is reported and not counted, which keeps resumedCount
      // from going below zero and so keeps updateState from throwing.
      if(resumed == 0) {
         DebugLog.assertAction("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
      } else {
         this.resumedCount = resumed - 1;
      }

      this.updateState();
   }

   public void onActivityResumed(Activity activity) {
      StringBuilder builder = new StringBuilder();
      builder.append("resumed, Activity=");
      builder.append(activity);
      this.log(builder.toString());
      ++this.resumedCount;
      this.updateState();
   }

   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
   }

   public void onActivityStarted(Activity activity) {
      // The count goes up before the update, so the first start moves the state from background to
      // visible.
      ++this.startedCount;
      this.updateState();
      StringBuilder builder = new StringBuilder();
      builder.append("started, Activity=");
      builder.append(activity);
      this.log(builder.toString());
   }

   public void onActivityStopped(Activity activity) {
      --this.startedCount;
      StringBuilder builder = new StringBuilder();
      builder.append("stopped, Activity=");
      builder.append(activity);
      this.log(builder.toString());
      // When the last started activity stops, any leftover resumed count is reported and reset to
      // 0, so that computeState does not throw for started=0 with resumed>0.
      if(this.startedCount == 0) {
         int resumed = this.resumedCount;
         if(resumed > 0) {
            DebugLog.analyticsAssert2("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumed + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            this.resumedCount = 0;
         }
      }

      this.updateState();
   }
}
