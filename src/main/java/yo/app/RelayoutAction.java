/*
 * Binds an AppController and a view container into a Kotlin no-argument function; invoking it
 * calls schedulePreload with that container and returns null.
 */
package yo.app;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public final class RelayoutAction implements Function0 {
  public final AppController target;
  public final ViewGroup container;

  public RelayoutAction(AppController target, ViewGroup container) {
     this.target = target;
     this.container = container;
     }

  @Override
  public final Object invoke() {
    target.schedulePreload(container);
    return null;
     }

     }
