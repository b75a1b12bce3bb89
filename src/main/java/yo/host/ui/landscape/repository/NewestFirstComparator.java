/*
 * Orders timed items by descending time, so later modification times sort first. For times 100 and
 * 200, compare returns 1 and the 200 item comes first. Equal times compare as 0, which leaves
 * their order to the sort.
 */
package yo.host.ui.landscape.repository;

import java.util.Comparator;

final class NewestFirstComparator implements Comparator<LocalLandscapeRepository.TimedItem> {
   public static final NewestFirstComparator INSTANCE;

   static {
      NewestFirstComparator instance = new NewestFirstComparator();
      INSTANCE = instance;
   }

   @Override
   public final int compare(LocalLandscapeRepository.TimedItem o1, LocalLandscapeRepository.TimedItem o2) {
      long time1 = o1.getTime();
      long time2 = o2.getTime();
      if(time1 < time2) {
         return 1;
      } else {
         int result;
         if(time1 == time2) {
            result = 0;
         } else {
            if(time1 > time2) {
               return -1;
            }

            result = -1;
         }

         return result;
      }
   }
}
