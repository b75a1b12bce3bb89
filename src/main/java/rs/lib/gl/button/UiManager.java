/*
 * Hosts the UI: batches control validation, serves scheme values by key and supplies FocusManager
 * as its event hub. scheduleValidation queues a control once and resumes a shared scheduled task.
 * When that task runs, it takes the whole queue, climbs from each queued control to its topmost
 * Control ancestor and validates that subtree, parents before children, removing every visited
 * control from the queue. Passes repeat until the queue is empty, with a warning from the 20th
 * pass and a hard stop at 200.
 */
package rs.lib.gl.button;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.DebugLog;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Density;
import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.theme.EventHub;
import rs.lib.mp.theme.ViewHost;

public final class UiManager extends ViewHost {
   private ScheduledTask validationTask;
   private ArrayList<Control> pendingControls;
   private HashMap<String, Object> scheme = new HashMap<>();
   private final Task2 validationRunnable = new Task2() {
      @Override
      public void run() {
         ArrayList<Control> list = UiManager.this.getPendingControls();
         if (list != null) {
            // The field is cleared first, so controls scheduled during validation land in a fresh
            // list rather than in the one being consumed.
            UiManager.this.setPendingControls(null);
            if (list.size() != 0) {
               boolean warnOnce = false;
               int count = 0;

               boolean done;
               while(true) {
                  Control control = list.get(0);
                  Control top = UiManager.this.findTopControl(control);
                  UiManager.this.validateControlTree(list, top);
                  done = list.size() == 0;
                  if (done) {
                     break;
                  }

                  ++count;
                  // Logs a stack trace on each pass from the 20th on; warnOnce only flags that a
                  // final debug line is due.
                  if (count >= 20) {
                     warnOnce = true;
                     DebugLog.logStackTrace("WARNING: UiManager.validateAllControls(), too many iterations, count=" + count);
                  }

                  // At pass 200 an IllegalStateException is recorded and the loop ends, leaving
                  // any controls still queued unvalidated in this run.
                  if (count == 200) {
                     Crashlytics.Companion.recordException(new IllegalStateException("Infinite loop, terminated"));
                     break;
                  }
               }

               if (warnOnce) {
                  DebugLog.logDebug("validateAllControls done");
               }
            }
         }

      }
   };

   public UiManager(Stage stage) {
      super(stage);
   }

   /**
    * Follows parent links while they are Controls and returns the last one; a control whose parent
    * is not a Control is its own top.
    */
   private final Control findTopControl(Control tileNode) {
      DisplayObjectContainer result = (DisplayObjectContainer)tileNode;
      Control top = tileNode;

      while(result != null) {
         result = result.parent;
         if (!(result instanceof Control)) {
            break;
         }

         top = (Control)result;
      }

      return top;
   }

   private final void validateControlTree(ArrayList<Control> pendingControls, Control control) {
      // Removal happens before the null and disposed checks, so a disposed control still leaves
      // the queue, and its children are then not visited.
      int indexToRemove = pendingControls.indexOf(control);
      if (indexToRemove != -1) {
         pendingControls.remove(indexToRemove);
      }

      if (control == null) {
         DebugLog.logSevere("RsControl.validateControlTree(), control is null");
      }
      else if (!control.isDisposed()) {
         System.currentTimeMillis();
         control.validate();
         // Read after validate, so children added during validation are included.
         int count = control.getChildren().size();

         for(int i = 0; i < count; ++i) {
            Object item = control.getChildren().get(i);
            DisplayObject child = (DisplayObject)item;
            if (child instanceof Control) {
               this.validateControlTree(pendingControls, (Control)child);
            }
         }

      }
   }

   @Override
   public void dispose() {
      if (this.validationTask != null) {
         ScheduledTask task = this.validationTask;
         if (task != null) {
            task.cancel();
         }
      }

      this.validationTask = null;
      if (this.pendingControls != null) {
         ArrayList<Control> list = this.pendingControls;
         if (list != null) {
            list.clear();
         }
      }

      this.pendingControls = null;
      super.dispose();
   }

   @Override
   protected EventHub createEventHub() {
      return new FocusManager(this);
   }

   @Override
   public float getFloat(String name) {
      float fallback = Float.NaN;
      if (name == null) {
         return fallback;
      } else {
         Object o = this.getObject(name);
         // A missing key yields 1.0, a non-Float value yields NaN, and a null name yields NaN.
         return o != null ? (o instanceof Float ? ((Float)o).floatValue() : fallback) : 1.0F;
      }
   }

   @Override
   public int getInt(String name) {
      int fallback = -1;
      if (name == null) {
         return fallback;
      } else {
         Object o = this.getObject(name);
         // Missing keys and non-Integer values both yield -1.
         return o instanceof Integer ? ((Integer)o).intValue() : fallback;
      }
   }

   @Override
   public Object getObject(String key) {
      return this.scheme.get(key);
   }

   @Override
   public void fireChanged() {
      this.getEvents().dispatch(null);
   }

   @Override
   public void setLevelAndScale(int level) {
      this.setLevel(level);
      Density density = Density.instance;
      this.scale = density.getScaleFactor(level);
   }

   @Override
   public final void applyScheme(HashMap<String, Object> scheme) {
      // Only the identical map object is skipped; the map is held by reference, and no change
      // event fires here.
      if (this.scheme == scheme) {
         return;
      }

      this.scheme = scheme;
   }

   public final ArrayList<Control> getPendingControls() {
      return this.pendingControls;
   }

   public final void scheduleValidation(Control control) {
      ScheduledTask task = this.validationTask;
      if (task == null) {
         task = new ScheduledTask(this.validationRunnable, "RsControl.validateAllControls(), thread=" + Thread.currentThread());
         this.validationTask = task;
      }

      ArrayList<Control> pendingControls = this.pendingControls;
      if (pendingControls == null) {
         pendingControls = new ArrayList<>();
         this.pendingControls = pendingControls;
      }

      // Duplicates are ignored without resuming the task.
      if (pendingControls.indexOf(control) != -1) {
         return;
      }

      pendingControls.add(control);
      task.resume();
   }

   public final void setPendingControls(ArrayList<Control> pendingControls) {
      this.pendingControls = pendingControls;
   }
}
