package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.task.Task2;

/**
 * Wraps a static SkinLoader call on a fixed task as a no-argument function that returns null.
 */
public final class CallbackAccess implements Function0 {
   public final Task2 arg;

   public CallbackAccess(Task2 arg) {
      this.arg = arg;
   }

   @Override
   public final Object invoke() {
      SkinLoader.startIfNotStarted(this.arg);
      return null;
   }
}
