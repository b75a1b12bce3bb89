/*
 * Function0 that defers the captured ScreenshotController's togglePlay call until invoked,
 * returning null.
 */
package yo.app;

public final class UpdateAction implements kotlin.jvm.functions.Function0 {

   public final ScreenshotController target;

   public UpdateAction(ScreenshotController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.togglePlay();
      return null;
   }

}
