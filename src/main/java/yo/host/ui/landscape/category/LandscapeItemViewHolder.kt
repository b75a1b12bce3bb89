/*
 * Shows one landscape cell and hands the thumbnail load and the taps to the screen's callback.
 * Each bind resets the cell to the placeholder before the callback loads the real image.
 */
package yo.host.ui.landscape.category

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import yo.app.R
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeCardCallback
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * A landscape's thumbnail with its marks: chosen, new, and locked (the icon set with [setIcon]) for
 * a premium landscape that is not unlocked. Taps go to the callback.
 */
class LandscapeItemViewHolder(itemView: View, private val callback: LandscapeCardCallback) : LandscapeItemBaseViewHolder(itemView) {
    /**
     * The views are looked up once, when the holder is created, and reused on every bind.
     */
    private val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
    private val lockIcon = itemView.findViewById<ImageView>(R.id.icon)
    private val newBadge = itemView.findViewById<View>(R.id.iv_new)
    private val selector = itemView.findViewById<View>(R.id.selector)

    fun setIcon(icon: Drawable?) {
        lockIcon.setImageDrawable(icon)
    }

    override fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem) {
        selector.visibility = if (item.checked) View.VISIBLE else View.GONE
        newBadge.visibility = if (item.markedNew) View.VISIBLE else View.GONE
        lockIcon.visibility = if (item.premium && !item.unlocked) View.VISIBLE else View.GONE
        // A recycled cell would otherwise keep showing the previous item's image until the new
        // thumbnail arrives.
        thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder)
        callback.onLoadThumbnail(position, item, thumbnail)
        // The listeners are set again on each bind, so a recycled cell reports its current
        // position and item rather than the ones it held before.
        itemView.setOnClickListener { callback.onItemClick(position, item) }
        itemView.setOnLongClickListener { callback.onItemLongClick(position, item) }
    }
}
