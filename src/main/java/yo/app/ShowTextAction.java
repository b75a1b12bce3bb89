/*
 * Function0 capturing a ScreenshotController and a string; invoking it passes the string to
 * requestPermissionAndSave and returns null.
 */
package yo.app;

public final class ShowTextAction implements kotlin.jvm.functions.Function0 {

   public final ScreenshotController target;
   public final String text;


   public ShowTextAction(ScreenshotController target, String text) {
      this.target = target;
      this.text = text;
   }

   public final Object invoke() {
       target.requestPermissionAndSave(text);
      return null;
   }

}
