/*
 * Binds a FlagSink and a fixed boolean into a no-argument callback; invoke passes that boolean to
 * setFlag and returns null.
 */
package yo.app.header;

import kotlin.jvm.functions.Function0;

public final class FlagAction implements Function0 {
   public final FlagSink target;
   public final boolean flag;

   public FlagAction(FlagSink target, boolean flag) {
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final Object invoke() {
      this.target.setFlag(this.flag);
      return null;
   }
}
