/*
 * A no-argument Kotlin callback that passes its stored provider name to ProviderLine.openUrl on
 * each call and returns null.
 */
package yo.lib.gl.ui.inspector.classic;

import kotlin.jvm.functions.Function0;

public final class ProviderLineAction implements Function0 {
   public final String providerName;

   public ProviderLineAction(String providerName) {
      this.providerName = providerName;
   }

   @Override
   public final Object invoke() {
      ProviderLine.openUrl(this.providerName);
      return null;
   }
}
