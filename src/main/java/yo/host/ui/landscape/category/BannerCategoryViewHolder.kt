/*
 * Binds an ad banner row to the shared banner controller under an id built from the row's
 * position. The banner is started on bind and stopped on release.
 */
package yo.host.ui.landscape.category

import android.view.View
import yo.app.view.ads.NativeBannerViewController
import yo.host.ui.landscape.category2.CategoryViewItem

/**
 * The ad banner row between categories; the banner's id is the row's position.
 */
class BannerCategoryViewHolder(itemView: View, private val controller: NativeBannerViewController) : CategoryBaseViewHolder(itemView) {
    private var bannerId: String? = null

    override val viewType: Int
        get() = 6

    fun bind(position: Int, category: CategoryViewItem) {
        val id = "banner$position"
        bannerId = id
        controller.bindView(id, itemView)
        controller.start(id)
    }

    /**
     * Only the most recently bound banner is stopped, and the id is then cleared, so a second
     * release does nothing.
     */
    fun release() {
        bannerId?.let { controller.stop(it) }
        bannerId = null
    }
}
