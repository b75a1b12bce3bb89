/*
 * Wraps a LocationLine in a no-argument Kotlin callback. Each call refreshes that line and returns
 * null.
 */
package yo.lib.gl.ui.inspector.classic;

import kotlin.jvm.functions.Function0;

public final class LocationLineAction implements Function0 {
   public final LocationLine locationLine;

   public LocationLineAction(LocationLine locationLine) {
      this.locationLine = locationLine;
   }

   @Override
   public final Object invoke() {
      this.locationLine.refresh();
      return null;
   }
}
