/*
 * Base for loading tasks: subclasses implement load and record the outcome with setData and
 * setSuccess, which the getters then report.
 */
package k.b.a.f.loader;

import app.event.Signal;

public abstract class TileTask<T> {
   /**
    * Public Signal created with the value false; this class never touches it after construction.
    */
   public Signal<Boolean> changed = new Signal<>(false);
   private T data;
   private boolean cancelled;
   private boolean success;

   public abstract void load();

   public final T getData() {
      return this.data;
   }

   public final boolean isSuccess() {
      return this.success;
   }

   public final void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   public final void setData(T data) {
      this.data = data;
   }

   public final void setSuccess(boolean success) {
      this.success = success;
   }
}
