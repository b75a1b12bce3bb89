/*
 * Draws each browse row header as an inflated title view whose text comes from the row's
 * HeaderItem, and fades the header by selection level. It starts half transparent and becomes
 * fully opaque as the row is selected.
 */
package yo.tv.landscapes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        viewHolder?.view?.let {
            val title: TextView = it.findViewById<TextView>(R.id.title)!!
            // The item must be a ListRow, or the cast throws ClassCastException.
            val headerItem = (item as ListRow).headerItem
            title.text = headerItem.name
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }

    private val unselectedAlpha = 0.5f

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder?) {
        if (holder != null) {
            // Maps selectLevel from 0 to 1 onto an alpha from 0.5 to 1. For example, a level of
            // 0.5 gives 0.5 + 0.5 × 0.5 = 0.75.
            holder.view.alpha = unselectedAlpha + holder.selectLevel * (1f - unselectedAlpha)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup?): RowHeaderPresenter.ViewHolder {
        val context = group?.context
        // A null group leaves no context, so checkNotNull throws IllegalStateException here.
        val inflater = checkNotNull(context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, group, false)
        view.alpha = unselectedAlpha;
        view.isFocusable = true;
        return RowHeaderPresenter.ViewHolder(view)
    }

}
