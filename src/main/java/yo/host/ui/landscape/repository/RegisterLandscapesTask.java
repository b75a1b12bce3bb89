/*
 * Adds each given landscape info to the global collection under its id unless an entry already
 * exists there, in which case that entry is left untouched. A null id throws partway through the
 * loop, after the infos before it have already been added.
 */
package yo.host.ui.landscape.repository;

import java.util.List;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

final class RegisterLandscapesTask implements Runnable {
   final List<LandscapeInfo> landscapes;

   RegisterLandscapesTask(List<LandscapeInfo> landscapes) {
      this.landscapes = landscapes;
   }

   @Override
   public final void run() {
      int count = this.landscapes.size();

      for(int index = 0; index < count; ++index) {
         LandscapeInfo info = this.landscapes.get(index);
         String id = info.getId();
         if(id == null) {
            throw new IllegalStateException("Required value was null.");
         }

         if(LandscapeInfoCollection.get(id) == null) {
            LandscapeInfoCollection.put(info);
         }
      }

   }
}
