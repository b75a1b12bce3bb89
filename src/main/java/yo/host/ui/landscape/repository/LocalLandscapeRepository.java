/*
 * Lists the landscape archives kept in one local category folder, turns each readable file into a
 * view item and registers the parsed infos in the global collection. The constructor maps the
 * category to a storage directory and two flags. loadItems reads that directory through the
 * landscape storage, sorts the items newest first by modification time and passes the infos to
 * RegisterLandscapesTask.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.SystemContext;
import app.landscape.local.LandscapeInfoLoader;
import yo.host.HostManager;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.source.InputStreamHelper;

public final class LocalLandscapeRepository {
   private final String category;
   private boolean authored;
   private boolean editable;
   private String categoryDir;
   private final Context context;


   public LocalLandscapeRepository(String myCategory) {
      super();
      this.category = myCategory;
      this.context = SystemContext.companion.getInstanceOrThrow().getContext();
      this.applyCategory();
   }

   /**
    * Only "author" and "recent" are accepted. "author" uses the MY directory and sets editable and
    * authored; "recent" uses IMPORTED and leaves both false. Any other value throws an Error
    * during construction.
    */
   private final void applyCategory() {
      if("author".equals(this.category)) {
         this.editable = true;
         this.categoryDir = LandscapeStorage.DirType.MY.dirName;
         this.authored = true;
      } else {
         if(!"recent".equals(this.category)) {
            throw new Error("NOT supported " + this.category);
         }

         this.categoryDir = LandscapeStorage.DirType.IMPORTED.dirName;
      }

   }

   /**
    * When the system context reports it is running, registration happens at once on the calling
    * thread; otherwise it is posted to that context's handler and runs later.
    */
   private final void registerLandscapes(List<LandscapeInfo> landscapes) {
      Runnable task = new RegisterLandscapesTask(landscapes);
      if(SystemContext.companion.getInstanceOrThrow().isRunning()) {
         task.run();
      } else {
         SystemContext.companion.getInstanceOrThrow().getHandler().post(task);
      }

   }

   /**
    * Returns an empty list when storage is unavailable or the directory cannot be ensured. Files
    * whose info fails to load are skipped and appear neither in the items nor among the registered
    * infos.
    */
   public final List<LandscapeViewItem> loadItems() {
      ArrayList<LandscapeViewItem> result = new ArrayList<>();
      HostManager host = HostManager.getInstance();
      LandscapeStorage storage = host.getModel().getLandscapeManager();
      if(storage.isStorageAvailable()) {
         String dirName = this.categoryDir;
         DocumentFile landscapesDir = storage.ensureDirectory(LandscapeStorage.Companion.fromValue(dirName));
         if(landscapesDir != null) {
            DocumentFile[] files = landscapesDir.listFiles();
            LandscapeInfoLoader loader = new LandscapeInfoLoader();
            InputStreamHelper streamHelper = new InputStreamHelper(this.context);
            PhotoLandscapeHelper photoHelper = new PhotoLandscapeHelper(this.context);
            List<LandscapeInfo> infos = new ArrayList<>();
            List<TimedItem> timedItems = new ArrayList<>();

            for(int index = 0; index < files.length; ++index) {
               DocumentFile file = files[index];
               LandscapeInfo info = loader.loadFromUri(streamHelper, file.getUri());
               if(info != null) {
                  infos.add(info);
                  // The item's id is the file's URI string, and the modification time is kept
                  // beside it for sorting.
                  TimedItem timedItem = new TimedItem(new LandscapeViewItem(this.category, file.getUri().toString()), file.lastModified());
                  LandscapeViewItem item = timedItem.getItem();
                  item.landscapeInfo = info;
                  item.setUpdatedAt(file.lastModified());
                  File thumbFile = photoHelper.getThumbFile(info);
                  item.thumbnailUrl = "file://" + thumbFile.getAbsolutePath();
                  String name = file.getName();
                  String title = null;
                  if(name != null) {
                     // strip the landscape file extension
                     if(name.endsWith(".yla")) {
                        // Four characters is the length of ".yla", so "beach.yla" becomes the
                        // title "beach"; other names are used whole.
                        name = name.substring(0, name.length() - 4);
                     }
                     title = name;
                  }

                  item.title = title;
                  // The category flags carry over to the item: premium follows authored and hidden
                  // follows editable, so only "author" items get both.
                  item.premium = this.authored;
                  item.hidden = this.editable;
                  item.installed = true;
                  timedItems.add(timedItem);
               }
            }

            Collections.sort(timedItems, NewestFirstComparator.INSTANCE);
            int count = timedItems.size();

            for(int index = 0; index < count; ++index) {
               result.add(timedItems.get(index).getItem());
            }

            this.registerLandscapes(infos);
         }
      }

      return result;
   }
   /**
    * Pairs a view item with the file time that NewestFirstComparator sorts on.
    */
   final class TimedItem {
      private LandscapeViewItem item;
      private long time;

      public TimedItem(LandscapeViewItem item, long time) {
         super();
         this.item = item;
         this.time = time;
      }

      public final LandscapeViewItem getItem() {
         return this.item;
      }

      public final long getTime() {
         return this.time;
      }
   }
}
