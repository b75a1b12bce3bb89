package yo.host.ui.landscape.category

import android.view.View

/**
 * The row below the last category while more categories load; it has nothing to bind.
 */
class LoadingViewHolder(itemView: View) : CategoryBaseViewHolder(itemView) {
    override val viewType: Int
        get() = 0
}
