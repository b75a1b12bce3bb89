/*
 * Recolors a progress bar: color is treated as a resource id, resolved against the bar's context,
 * and applied with SRC_IN to both the indeterminate and the progress drawables.
 */
package k.a.o.view;

import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

public final class ProgressBarKt {
   public static final void changeProgressColor(ProgressBar progressBar, int color) {
      int colorInt = ContextCompat.getColor(progressBar.getContext(), color);
      progressBar.getIndeterminateDrawable().setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
      progressBar.getProgressDrawable().setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
   }
}
