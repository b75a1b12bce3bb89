/*
 * Wraps a ScreenshotController as a Kotlin no-argument function; invoking it calls onCancelled and
 * returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class RefreshAction implements Function0 {
  public final ScreenshotController target;

  public RefreshAction(ScreenshotController target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.onCancelled();
    return null;
     }

     }
