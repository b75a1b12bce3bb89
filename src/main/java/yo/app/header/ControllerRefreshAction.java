/*
 * Wraps a HudLayer as a no-argument callback: each invoke calls refresh on it and returns null.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;

public final class ControllerRefreshAction implements Function0 {
   public final HudLayer target;

   public ControllerRefreshAction(HudLayer target) {
      this.target = target;
   }

   @Override
   public final Object invoke() {
      this.target.refresh();
      return null;
   }
}
