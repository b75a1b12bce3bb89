/*
 * Function0 posted by GameController.startGame; invoking it calls requestStart, which sets
 * starting and dispatches finishedEvent.
 */
package yo.app.loader;

public final class ToggleAction implements kotlin.jvm.functions.Function0 {

   public final GameController target;

   public ToggleAction(GameController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.requestStart();
      return null;
   }

}
