/*
 * Wraps an AppController as a Kotlin no-argument function; invoking it calls
 * dispatchLandscapeSignal and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class ResetAction implements Function0 {
  public final AppController target;

  public ResetAction(AppController target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.dispatchLandscapeSignal();
    return null;
     }

     }
