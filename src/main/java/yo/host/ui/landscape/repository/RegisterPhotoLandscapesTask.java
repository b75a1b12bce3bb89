/*
 * Registers photo landscape infos, preferring any entry already in the collection and filling in
 * its manifest from the new info when it has none. Apply runs once at the end, and only if at
 * least one entry was put.
 */
package yo.host.ui.landscape.repository;

import java.util.List;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

final class RegisterPhotoLandscapesTask implements Runnable {
   final List<LandscapeInfo> landscapes;

   RegisterPhotoLandscapesTask(List<LandscapeInfo> landscapes) {
      this.landscapes = landscapes;
   }

   @Override
   public final void run() {
      int count = this.landscapes.size();
      boolean changed = false;

      for(int index = 0; index < count; ++index) {
         LandscapeInfo info = this.landscapes.get(index);
         String id = info.getId();
         if(id == null) {
            throw new IllegalStateException("Required value was null.");
         }

         LandscapeInfo registered = LandscapeInfoCollection.get(id);
         if(registered == null) {
            registered = info;
         }

         if(!registered.hasManifest()) {
            registered.setManifest(info.getManifest());
         }

         // This check uses has rather than the earlier get, so an entry already found there is not
         // put again.
         if(!LandscapeInfoCollection.INSTANCE.has(id)) {
            LandscapeInfoCollection.put(registered);
            changed = true;
         }
      }

      if(changed) {
         LandscapeInfoCollection.apply();
      }

   }
}
