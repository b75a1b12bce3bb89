/*
 * Wraps an AppController.MenuReleaser as a Kotlin no-argument function; invoking it calls release
 * and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class ReleaseMenuAction implements Function0 {
  public final AppController.MenuReleaser target;

  public ReleaseMenuAction(AppController.MenuReleaser target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.release();
    return null;
     }

     }
