package yo.host.ui.landscape.category2

import android.widget.ImageView

/**
 * What a landscape cell asks of its screen: its thumbnail, and what a tap or a long press does.
 */
interface LandscapeCardCallback {
    fun onLoadThumbnail(index: Int, item: LandscapeViewItem, thumbView: ImageView)

    fun onItemClick(index: Int, item: LandscapeViewItem)

    /** True when the long press was used. */
    fun onItemLongClick(index: Int, item: LandscapeViewItem): Boolean
}
