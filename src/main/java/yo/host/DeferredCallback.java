/*
 * Kotlin no-argument function that, each time it is invoked, calls the host manager's
 * stopIfNotLoadedNow and returns null.
 */
package yo.host;

import kotlin.jvm.functions.Function0;

public final class DeferredCallback implements Function0 {
   public final HostManager hostManager;

   public DeferredCallback(HostManager hostManager) {
      this.hostManager = hostManager;
   }

   @Override
   public final Object invoke() {
      this.hostManager.stopIfNotLoadedNow();
      return null;
   }
}
