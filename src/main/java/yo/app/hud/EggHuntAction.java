/*
 * Function0 that, when invoked, persists the captured EggHuntModel through EggHuntStorage.saveEggs
 * and returns null, so the save can be posted and run later.
 */
package yo.app.hud;

import kotlin.jvm.functions.Function0;

import yo.host.options.EggHuntStorage;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

public final class EggHuntAction implements Function0 {
   public final EggHuntModel eggHuntModel;

   public EggHuntAction(EggHuntModel eggHuntModel) {
      this.eggHuntModel = eggHuntModel;
   }

   public final Object invoke() {
      EggHuntStorage.saveEggs(this.eggHuntModel);
      return null;
   }
}
