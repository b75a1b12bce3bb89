package yo.host.ui.landscape.category

import android.view.View
import android.widget.ImageView
import yo.app.R
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * The cell of a placeholder (starred) item while its category loads: the empty thumbnail only.
 */
class ThumbnailItemViewHolder(itemView: View) : LandscapeItemBaseViewHolder(itemView) {
    override fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem) {
        itemView.findViewById<ImageView>(R.id.thumbnail).setImageResource(R.drawable.landscape_thumb_placeholder)
        listOf(R.id.icon, R.id.iv_new, R.id.selector).forEach { itemView.findViewById<View>(it).visibility = View.GONE }
    }
}
