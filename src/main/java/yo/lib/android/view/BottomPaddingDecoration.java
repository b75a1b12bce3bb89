/*
 * Adds a fixed bottom gap of 8 dp below the last item of a RecyclerView list, converting it to
 * pixels once at construction.
 */
package yo.lib.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomPaddingDecoration extends RecyclerView.ItemDecoration {

   private static final int PADDING_IN_DIPS = 8;

   private final int mPadding;

   public BottomPaddingDecoration (Context context) {
      mPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
         PADDING_IN_DIPS,
         context.getResources().getDisplayMetrics()));
   }

   @Override
   public void getItemOffsets (
      Rect outRect,
      View view,
      RecyclerView parent,
      RecyclerView.State state) {
         int position = parent.getChildAdapterPosition(view);

         // Views that have no adapter position, such as ones being removed, report NO_POSITION and
         // get no offset.
         if (position == RecyclerView.NO_POSITION) {
            return;
         }

         if (position == 0) {
            // first item never gets bottom padding
            return;
         }

         RecyclerView.Adapter<?> adapter = parent.getAdapter();

         // Only the last item gets the padding. Because position 0 already returned early, a
         // single-item list gets none.
         if (adapter != null && position == adapter.getItemCount() - 1) {
            outRect.bottom = mPadding;
         }
   }

}
