/*
 * Renders one LandscapeCardView per LandscapeCardItem in a category row. On bind it shows the
 * item, asks the shared callback for a thumbnail only when allowed, and wires clicks to the same
 * callback using the item's index within its category. Unbind does nothing, so the listener
 * remains until the next bind replaces it.
 */
package yo.tv.landscapes

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import app.core.DebugLog
import yo.host.ui.landscape.category2.LandscapeCardCallback
import yo.tv.landscapes.view.LandscapeCardView

class LandscapePresenter(private val viewHolderModel: LandscapeCardCallback) : Presenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, o: Any?) {
        // A null item or any other item type throws here.
        val item = checkNotNull(o) as LandscapeCardItem
        val holder = checkNotNull(viewHolder)
        DebugLog.logTagged("LandscapePresenter", "onBindViewHolder: $holder to $item")

        val view = holder.view as LandscapeCardView
        // set card items
        view.setItem(item)

        val previewUrl = item.landscapeItem.previewUrl
        // A thumbnail is loaded only when the category is visible and the preview URL is neither
        // null nor empty. A hidden category or a blank URL leaves the view's image untouched.
        if (item.category.visible && !TextUtils.isEmpty(previewUrl)) {
            viewHolderModel.onLoadThumbnail(item.index, item.landscapeItem, view.image)
        }

        // A view holds one click listener, so each rebind replaces the previous item's listener.
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewHolderModel.onItemClick(item.index, item.landscapeItem)
            }
        })
    }


    override fun onCreateViewHolder(group: ViewGroup?): Presenter.ViewHolder {
        // A null group has no context, so checkNotNull throws IllegalStateException.
        val context = checkNotNull(group?.context)
        val view = LandscapeCardView(context)
        return Presenter.ViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

}
