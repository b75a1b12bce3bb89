/*
 * Function0 posted when a game finishes; invoking it calls the owning CompletionRunnable's
 * requestClearStarting, which resets GameController's starting flag.
 */
package yo.app.loader;

public final class CompletionAction implements kotlin.jvm.functions.Function0 {

   public final GameController.CompletionRunnable target;

   public CompletionAction(GameController.CompletionRunnable target) {
      this.target = target;
   }

   public final Object invoke() {
       target.requestClearStarting();
      return null;
   }

}
