package yo.host.ui.landscape.category

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the landscape organizer's category list. The view type tells the rows apart: 0 loading,
 * 1 list, 2 grid, 3 loading error, 4 collapsed stub, 5 random landscape, 6 banner.
 */
abstract class CategoryBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val viewType: Int
}
