package yo.host.ui.location.organizer.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and swipe on the location rows: a drag reports the positions it moved between, a swipe
 * the position swiped away. The first row (home) is neither dragged nor swiped.
 */
class LocationAdapter : ItemTouchHelper.Callback() {
    private var onItemMoved: ((Int, Int) -> Unit)? = null
    private var onItemSwiped: ((Int) -> Unit)? = null

    fun setOnItemMoved(callback: (Int, Int) -> Unit) {
        onItemMoved = callback
    }

    fun setOnItemSwiped(callback: (Int) -> Unit) {
        onItemSwiped = callback
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (viewHolder.bindingAdapterPosition <= 0) return 0
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val to = target.bindingAdapterPosition
        if (to <= 0) return false
        onItemMoved?.invoke(viewHolder.bindingAdapterPosition, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onItemSwiped?.invoke(viewHolder.bindingAdapterPosition)
    }
}
