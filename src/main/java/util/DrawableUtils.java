/*
 * Tints drawables: it loads a drawable resource, wraps and mutates it so the tint does not alter
 * other users of the same resource, sets the tint, and returns a fresh drawable built from that
 * state.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableUtils {
   public static final Drawable tintDrawableFromResource(Context context, int resourceId, int colorId) {
      Drawable drawable = ContextCompat.getDrawable(context, resourceId);
      return tintDrawable(drawable, colorId);
   }

   public static final Drawable tintDrawable(Drawable drawable, int colorId) {
      Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
      androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, colorId);
      // Returns a new drawable from the tinted wrapper's constant state rather than the wrapper
      // itself.
      return wrappedDrawable.getConstantState().newDrawable();
   }

   public static Drawable tintDrawableByAttr(Context context, int drawableId, int attrColorId) {
      // attrColorId is resolved as a color resource; the resulting color int is then used directly
      // as the tint value.
      return tintDrawableFromResource(context, drawableId, ContextCompat.getColor(context, attrColorId));
   }
}
