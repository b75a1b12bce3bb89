/*
 * Wraps an AppController.Releaser as a Kotlin no-argument function; invoking it calls release and
 * returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class ReleaseAction implements Function0 {
  public final AppController.Releaser target;

  public ReleaseAction(AppController.Releaser target) {
     this.target = target;
     }

  @Override
  public final Object invoke() {
    target.release();
    return null;
     }

     }
