/*
 * Loads photo landscapes from a file, registers them in the global collection and wraps each one
 * as a view item for a single category. loadFromFile runs these three steps in that order, with
 * registration done at once or later through the system handler. The static factory builds each
 * item, using a thumbnail from PhotoLandscapeHelper.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.SystemContext;
import app.landscape.local.LocalLandscapeLoader;
import rs.lib.mp.PlatformUtils;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;

public final class PhotoLandscapeRepository {
   public static final PhotoLandscapeRepository.PhotoLandscapeItemFactory companion;
   private final String category;
   private final Context context;
   private final PhotoLandscapeHelper photoHelper;


   static {
      PhotoLandscapeRepository.PhotoLandscapeItemFactory instance = new PhotoLandscapeRepository.PhotoLandscapeItemFactory();
      companion = instance;
   }

   public PhotoLandscapeRepository(String myCategory) {
      super();
      this.category = myCategory;
      this.context = SystemContext.companion.getInstanceOrThrow().getContext();
      this.photoHelper = new PhotoLandscapeHelper(this.context);
   }

   private final List<LandscapeViewItem> toItems(List<LandscapeInfo> landscapeInfos) {
      // One slot beyond the info count is reserved; the loop adds exactly one item per info, in
      // iteration order.
      List<LandscapeViewItem> items = new ArrayList<>(landscapeInfos.size() + 1);
      Iterator<LandscapeInfo> iterator = landscapeInfos.iterator();

      while(iterator.hasNext()) {
         LandscapeInfo info = iterator.next();
         items.add(companion.createItem(this.category, info, this.photoHelper));
      }

      return items;
   }

   /**
    * Runs the registration on the calling thread when the system context reports it is running;
    * otherwise it is posted to the context's handler.
    */
   private final void registerLandscapes(List<LandscapeInfo> landscapes) {
      Runnable task = new RegisterPhotoLandscapesTask(landscapes);
      if(SystemContext.companion.getInstanceOrThrow().isRunning()) {
         task.run();
      } else {
         SystemContext.companion.getInstanceOrThrow().getHandler().post(task);
      }

   }

   public final List<LandscapeViewItem> loadFromFile(File file) {
      List<LandscapeInfo> landscapeInfos = (new LocalLandscapeLoader()).loadLandscapes(file);
      // Registration is requested before the items are built, but a posted registration may finish
      // after this method returns.
      this.registerLandscapes(landscapeInfos);
      return this.toItems(landscapeInfos);
   }


   public static final class PhotoLandscapeItemFactory {
      private PhotoLandscapeItemFactory() {}

      public final LandscapeViewItem createItem(String category, LandscapeInfo landscapeInfo, PhotoLandscapeHelper photoLandscapeHelper) {
         String id = landscapeInfo.getId();
         if(id == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            LandscapeViewItem item = new LandscapeViewItem(category, id);
            item.landscapeInfo = landscapeInfo;
            item.setUpdatedAt(PlatformUtils.currentTimeMillis());
            File thumbFile = photoLandscapeHelper.getThumbFile(landscapeInfo);
            item.thumbnailUrl = "file://" + thumbFile.getAbsolutePath();
            item.title = landscapeInfo.getManifest().getName();
            item.setReady(false);
            item.premium = true;
            return item;
         }
      }
   }
}
