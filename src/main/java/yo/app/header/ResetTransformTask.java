/*
 * Posted task that, when run, calls invalidateAll and then apply on a LandscapeInfo.
 * UndoButtonController posts it right after clearing one orientation's stored transform.
 */
package yo.app.header;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import yo.lib.gl.stage.landscape.LandscapeInfo;

final class ResetTransformTask extends Lambda implements Function0 {
   final LandscapeInfo info;

   @Override
   public Object invoke() {
      this.invokeAction();
      return Unit.INSTANCE;
   }

   public final void invokeAction() {
      this.info.invalidateAll();
      this.info.apply();
   }

   ResetTransformTask(LandscapeInfo info) {
      super(0);
      this.info = info;
   }
}
