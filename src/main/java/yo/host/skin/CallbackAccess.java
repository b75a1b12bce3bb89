/*
 * Adapts a Task2 to a no-argument Kotlin function that passes it to SkinLoader.startIfNotStarted
 * and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.task.Task2;

public final class CallbackAccess implements Function0 {
   public final Task2 task;

   public CallbackAccess(Task2 task) {
      this.task = task;
   }

   @Override
   public final Object invoke() {
      SkinLoader.startIfNotStarted(this.task);
      return null;
   }
}
