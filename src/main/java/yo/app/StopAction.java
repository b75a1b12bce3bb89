/*
 * Wraps a ScreenshotController as a Kotlin no-argument function; invoking it calls onShotSaved and
 * returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class StopAction implements Function0 {
  public final ScreenshotController target;

  public StopAction(ScreenshotController target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.onShotSaved();
    return null;
     }

     }
