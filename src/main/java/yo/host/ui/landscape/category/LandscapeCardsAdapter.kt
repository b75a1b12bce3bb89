package yo.host.ui.landscape.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import yo.host.ui.landscape.category2.LandscapeViewItem

/**
 * The selected landscape's card above the categories: one row while a card is set, none otherwise.
 */
class LandscapeCardsAdapter : RecyclerView.Adapter<LandscapeCardsAdapter.CardHolder>() {
    class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /** Called with the card's view and item each time the card is bound. */
    @JvmField var onCardBound: ((View, LandscapeViewItem) -> Unit)? = null
    private var card: LandscapeViewItem? = null

    fun setCard(item: LandscapeViewItem?) {
        val had = card != null
        card = item
        when {
            had && item == null -> notifyItemRemoved(0)
            !had && item != null -> notifyItemInserted(0)
            item != null -> notifyItemChanged(0)
        }
    }

    override fun getItemCount(): Int = if (card == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_fragment_layout, parent, false)
        return CardHolder(view)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val item = card ?: return
        onCardBound?.invoke(holder.itemView, item)
    }
}
