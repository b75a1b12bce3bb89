/*
 * Function0 that defers the captured ScreenshotController's onSkipped call until invoked,
 * returning null.
 */
package yo.app;

public final class RefreshAction2 implements kotlin.jvm.functions.Function0 {

   public final ScreenshotController target;

   public RefreshAction2(ScreenshotController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.onSkipped();
      return null;
   }

}
