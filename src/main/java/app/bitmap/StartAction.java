/*
 * A function object holding a name and a load task; invoke hands both to
 * BitmapManager.access$startImpl and returns null.
 */
package app.bitmap;

public final class StartAction implements kotlin.jvm.functions.Function0 {
   public final String name;
   public final BitmapLoadTask task;

   public StartAction(String name, BitmapLoadTask task) {
      this.name = name;
      this.task = task;
   }

   @Override
   public final Object invoke() {
      BitmapManager.access$startImpl(this.name, this.task);
      return null;
   }
}
