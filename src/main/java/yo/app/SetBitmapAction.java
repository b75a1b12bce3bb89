/*
 * Function0 holding a ScreenshotController and a Bitmap; invoking it passes that Bitmap to
 * saveBitmap and returns null.
 */
package yo.app;

import android.graphics.Bitmap;

public final class SetBitmapAction implements kotlin.jvm.functions.Function0 {

   public final Bitmap bitmap;
   public final ScreenshotController target;

   public SetBitmapAction(ScreenshotController target, Bitmap bitmap) {
      this.target = target;
      this.bitmap = bitmap;
   }

   public final Object invoke() {
       target.saveBitmap(bitmap);
      return null;
   }

}
