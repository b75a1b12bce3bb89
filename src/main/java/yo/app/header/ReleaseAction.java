/*
 * Wraps an ActionSink as a no-argument callback whose invoke calls release on it and returns null.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;

public final class ReleaseAction implements Function0 {
   public final ActionSink target;

   public ReleaseAction(ActionSink target) {
      this.target = target;
   }

   @Override
   public final Object invoke() {
      this.target.release();
      return null;
   }
}
