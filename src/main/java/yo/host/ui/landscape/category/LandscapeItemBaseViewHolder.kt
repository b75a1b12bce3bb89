/*
 * Fixes the one binding call that every landscape cell holder implements, fed with the row
 * position, the category and the landscape item.
 */
package yo.host.ui.landscape.category

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * A landscape cell of a category's list.
 */
abstract class LandscapeItemBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem)
}
