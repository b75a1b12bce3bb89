/*
 * Function0 posted by GameController.checkStarting; invoking it calls requestFinish to end any
 * unfinished game.
 */
package yo.app.loader;

public final class ExitAction implements kotlin.jvm.functions.Function0 {

   public final GameController target;

   public ExitAction(GameController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.requestFinish();
      return null;
   }

}
