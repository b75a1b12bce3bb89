/*
 * Wraps a ScreenshotController as a Kotlin no-argument function; invoking it calls captureAndSave
 * and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class ClearAction implements Function0 {
  public final ScreenshotController target;

  public ClearAction(ScreenshotController target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.captureAndSave();
    return null;
     }

     }
