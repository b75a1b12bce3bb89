/*
 * Function0 that defers the captured ScreenshotController's onPlayState call until invoked,
 * returning null.
 */
package yo.app;

public final class HideAction implements kotlin.jvm.functions.Function0 {

   public final ScreenshotController target;

   public HideAction(ScreenshotController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.onPlayState();
      return null;
   }

}
