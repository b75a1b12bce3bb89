/*
 * A no-argument Kotlin function that calls update on the held SkinLoader and returns null.
 */
package yo.host.skin;

import kotlin.jvm.functions.Function0;

public final class UpdateCallback implements Function0 {
   public final SkinLoader target;

   public UpdateCallback(SkinLoader target) {
      this.target = target;
   }

   @Override
   public final Object invoke() {
      this.target.update();
      return null;
   }
}
