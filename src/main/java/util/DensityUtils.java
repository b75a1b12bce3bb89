/*
 * Static helpers for converting between dp, px and dimension resources using the display density,
 * detecting right-to-left layout, and summing numbers with an optional sign flip. Each conversion
 * rounds or truncates in its own way, so results for the same value can differ by one.
 */
package util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DensityUtils {
   public static float dpToPx(Context context, float dp) {
      // With density 2.0, 10dp gives 20.0px.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
   }

   public static int dpToPxInt(Context context, int dp) {
      return Math.round(dpToPx(context, dp));
   }

   public static int pxToDp(Context context, int px) {
      // Subtracts 0.5 before dividing and rounding: with density 2.0, 21px becomes 20.5 / 2 =
      // 10.25, which rounds to 10.
      return Math.round(((float)px - 0.5F) / context.getResources().getDisplayMetrics().density);
   }

   public static int dimenToDp(Context context, int dimenId) {
      // Truncates rather than rounds: a 25px dimension at density 2.0 gives 12.5, which becomes
      // 12.
      return (int)(context.getResources().getDimension(dimenId) / context.getResources().getDisplayMetrics().density);
   }

   public static boolean isRtl(View view) {
      return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
   }

   public static int sumFloats(boolean negate, float... values) {
      if (values == null) {
         return 0;
      } else {
         int summ = 0;

         // The sum is truncated to int after every step.
         for(int i = 0; i < values.length; ++i) {
            float it = values[i];
            if (negate) {
               it *= -1.0F;
            }

            // Example: values 0.6 and 0.6 give 0 here, not 1, because each partial sum drops back
            // to 0.
            summ = (int)(summ + it);
         }

         return summ;
      }
   }

   /**
    * With negate set, the result is the negated sum; int overflow wraps silently.
    */
   public static int sumInts(boolean negate, int... values) {
      if (values == null) {
         return 0;
      } else {
         int summ = 0;

         for(int i = 0; i < values.length; ++i) {
            int it = values[i];
            if (negate) {
               it *= -1;
            }

            summ += it;
         }

         return summ;
      }
   }
}
