/*
 * Adds a "near" category of landscapes tied to the current location when a list of categories is
 * filtered. setLocationInfo must be called first, since loadItems reads the server landscapes from
 * that info. buildItems turns each server entry into a LocationViewItem carrying its id, its
 * thumbnail, a night-view flag and whether the global collection already has its manifest.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.DebugLog;
import storage.res.landscape.remote.paths.ShortIdCodec;
import rs.lib.mp.locale.LocaleStrings;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.category2.LocationViewItem;
import yo.host.ui.landscape.filter.LandscapeItemFilter;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;

public final class LocationLandscapeRepository implements LandscapeItemFilter {
   public static final LocationLandscapeRepository.Companion companion;
   private LocationInfo locationInfo;


   static {
      LocationLandscapeRepository.Companion instance = new LocationLandscapeRepository.Companion();
      companion = instance;
   }

   /**
    * A null array gives an empty list, and filter then leaves the category list unchanged.
    */
   private final List<LocationViewItem> buildItems(Location2.Landscape2[] landscapes) {
      ArrayList<LocationViewItem> items = new ArrayList<>();
      if(landscapes == null) {
         return items;
      } else {
         int count = landscapes.length;
         int index = 0;

         while(index < count) {
            Location2.Landscape2 landscape = landscapes[index];
            // The landscape id and the thumbnail URL both come from the short id; a null short id
            // throws, but only after it has already been passed to toLandscapeId.
            String landscapeId = ShortIdCodec.toLandscapeId(landscape.getShortId());
            LocationViewItem item = new LocationViewItem(landscapeId);
            item.title = landscape.name;
            String shortId = landscape.getShortId();
            if(shortId == null) {
               throw new IllegalStateException("Required value was null.");
            }

            item.shortId = shortId;
            item.thumbnailUrl = ShortIdCodec.toThumbnailUrl(landscape.getShortId());
            LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
            item.enabled = true;
            String nightView = null;
            String[] views = landscape.views;
            if(views != null) {
               int viewCount = views.length;

               // The scan stops at the first view equal to the night id, and hasNightView is true
               // only when such a view exists.
               for(int viewIndex = 0; viewIndex < viewCount; ++viewIndex) {
                  String view = views[viewIndex];
                  if(Objects.equals(view, LandscapeViewInfo.ID_NIGHT)) {
                     nightView = view;
                     break;
                  }
               }
            }

            item.hasNightView = nightView != null;
            item.available = true;
            // Loaded means the global collection holds an info with a manifest for this id;
            // enabled and available are set to true for every item.
            if(info != null && info.hasManifest()) {
               item.loaded = true;
            }

            items.add(item);
            ++index;
         }

         return items;
      }
   }

   private final List<LandscapeViewItem> loadItems() {
      DebugLog.logTagged("LocationLandscapeRepository", "loadItems: started");
      // The start time only feeds the duration shown in the finishing log line.
      long startTime = System.currentTimeMillis();
      LocationInfo info = this.locationInfo;
      Location2.Landscape2[] landscapes = info.getServerInfo().getLandscapes();
      List items = new ArrayList<>();
      List<LocationViewItem> locationItems = this.buildItems(landscapes);
      items.addAll(locationItems);
      DebugLog.logTagged("LocationLandscapeRepository", "loadItems: finished in " + (System.currentTimeMillis() - startTime) + " ms with " + locationItems.size() + " items");
      return items;
   }

   @Override
   public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
      CategoryViewItem category = new CategoryViewItem("near", LocaleStrings.translate("Nearby"));
      List<LandscapeViewItem> items = this.loadItems();
      if(!items.isEmpty()) {
         category.items = items;
      }

      if(items.isEmpty()) {
         return list;
      } else {
         list.add(category);
         return list;
      }
   }

   public final void setLocationInfo(LocationInfo locationInfo) {
      this.locationInfo = locationInfo;
   }


   public static final class Companion {
      private Companion() {}
   }
}
