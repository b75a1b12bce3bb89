package yo.host.ui.landscape.card

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The card screen's header row (card, title bar, buttons); the screen binds its views through the
 * callback.
 */
class HeaderViewHolder(itemView: View, private val callback: Callback) : RecyclerView.ViewHolder(itemView) {
    interface Callback {
        fun onBind(view: View)
    }

    /** Whatever the header shows besides its views; cleared when the row is recycled. */
    var data: Any? = null

    fun bind() {
        callback.onBind(itemView)
    }
}
