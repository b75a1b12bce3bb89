/*
 * Wraps a SkinLoader and a Deferrer as a no-argument Kotlin function. Its invocation calls
 * startDeferred with that Deferrer and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.deferred.Deferrer;

public final class StartDeferredCallback implements Function0 {
   public final SkinLoader target;
   public final Deferrer arg;

   public StartDeferredCallback(SkinLoader target, Deferrer arg) {
      this.target = target;
      this.arg = arg;
   }

   @Override
   public final Object invoke() {
      this.target.startDeferred(this.arg);
      return null;
   }
}
