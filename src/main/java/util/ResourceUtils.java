/*
 * Converts a dimension resource to dp, rounding to nearest: 25px at density 2.0 gives 12.5, which
 * rounds to 13.
 */
package util;

import android.content.res.Resources;

public class ResourceUtils {
   public static int dimenToDpRounded(Resources res, int dimenResId) {
      return Math.round(res.getDimension(dimenResId) / res.getDisplayMetrics().density);
   }
}
