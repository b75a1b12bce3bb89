/*
 * Stateless singleton Function0 whose invoke calls AppController.reportLeakedResources and returns
 * null; callers share the one instance.
 */
package yo.app;

public final class ClearStateAction implements kotlin.jvm.functions.Function0 {
   public static final ClearStateAction instance;

   static {
      instance = new ClearStateAction();
   }

   private ClearStateAction() {
   }

   public final Object invoke() {
      AppController.reportLeakedResources();
      return null;
   }

}
