/*
 * Deferred call that, when invoked, starts the AppController's async preload into the captured
 * ViewGroup and returns null.
 */
package yo.app;

import android.view.ViewGroup;

public final class AttachViewAction implements kotlin.jvm.functions.Function0 {

   public final ViewGroup container;
   public final AppController target;

   public AttachViewAction(AppController target, ViewGroup container) {
      this.target = target;
      this.container = container;
   }

   public final Object invoke() {
       target.startPreloadAsync(container);
      return null;
   }

}
