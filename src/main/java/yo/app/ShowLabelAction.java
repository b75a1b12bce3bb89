/*
 * Function0 capturing a ScreenshotController and a string; invoking it passes the string to
 * dispatchCommand and returns null.
 */
package yo.app;

public final class ShowLabelAction implements kotlin.jvm.functions.Function0 {

   public final String text;
   public final ScreenshotController target;

   public ShowLabelAction(ScreenshotController target, String text) {
      this.target = target;
      this.text = text;
   }

   public final Object invoke() {
       target.dispatchCommand(text);
      return null;
   }

}
