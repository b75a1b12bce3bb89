package yo.app.loader;

/**
 * Posted by checkStarting so that the running game is finished as a later callback.
 */
public final class ExitAction implements kotlin.z.c.a {

   public final GameController target;

   public ExitAction(GameController target) {
      this.target = target;
   }

   public final Object invoke() {
       target.requestFinish();
      return null;
   }

}
