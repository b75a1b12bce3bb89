/*
 * Function0 that defers a call to the captured AppController's initializeContentTask until
 * invoked, returning null.
 */
package yo.app;

public final class FlushAction implements kotlin.jvm.functions.Function0 {

   public final AppController target;

   public FlushAction(AppController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.initializeContentTask();
      return null;
   }

}
