/*
 * Wraps an AppController as a Kotlin no-argument function; invoking it calls finishLandscapeWatch,
 * returning null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class ShowAction implements Function0 {
  public final AppController target;

  public ShowAction(AppController target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.finishLandscapeWatch();
    return null;
     }

     }
