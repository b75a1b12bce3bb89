/*
 * Shows a popup of up to four location actions anchored to a view and reports the chosen action
 * index through itemClicks. Callers subscribe to itemClicks, then call show with the indices to
 * make visible. A click dispatches that index. Dismissal removes every listener and clears the
 * popup state, so listeners must be added again before the next show.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.core.DebugLog
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

class LocationMenuController {
    private var popup: MenuPopupHelper? = null
    private var shown = false
    val itemClicks: Signal<Int> = Signal()

    // Maps a menu item id to the index of its action
    private fun menuIdToIndex(menuId: Int): Int {
        // Indices match the menu positions set up in show, so a click on the delete item
        // dispatches 1.
        return when (menuId) {
            R.id.make_home -> 3
            R.id.properties -> 2
            R.id.delete -> 1
            R.id.change -> 0
            else -> throw IllegalArgumentException("Invalid arg $menuId")
        }
    }

    @SuppressLint("RestrictedApi")
    fun dismiss() {
        popup?.dismiss()
    }

    fun clear() {
        itemClicks.removeAll()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, itemIds: List<Int>) {
        // A call while a popup is still open is ignored rather than stacking a second popup.
        if (popup != null) return
        if (shown) throw IllegalStateException("Already shown")
        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.location_item_menu)
        val menu: Menu = popupMenu.menu
        // Items are addressed by position 0 to 3 and each is visible only if its index is in
        // itemIds; for example, itemIds [0, 3] shows only Change and Set as Home.
        val changeItem = menu.getItem(0)
        changeItem.title = LocaleStrings.translate("Change")
        changeItem.isVisible = itemIds.contains(0)
        changeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_search_grey_24dp)
        val deleteItem = menu.getItem(1)
        deleteItem.title = LocaleStrings.translate("Delete")
        deleteItem.isVisible = itemIds.contains(1)
        deleteItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24)
        val propertiesItem = menu.getItem(2)
        propertiesItem.title = LocaleStrings.translate("Properties")
        propertiesItem.isVisible = itemIds.contains(2)
        propertiesItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_edit_grey_24dp)
        val makeHomeItem = menu.getItem(3)
        makeHomeItem.title = LocaleStrings.translate("Set as Home")
        makeHomeItem.isVisible = itemIds.contains(3)
        makeHomeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_home_grey600_24dp)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val index = menuIdToIndex(item.itemId)
                itemClicks.dispatch(index)
                // Returning true marks the click as handled.
                return true
            }
        })
        val menuBuilder = popupMenu.menu as MenuBuilder
        // Showing through MenuPopupHelper rather than PopupMenu.show lets icons be forced visible.
        val popupHelper = MenuPopupHelper(activity, menuBuilder, anchor)
        popupHelper.setForceShowIcon(true)
        popupHelper.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                DebugLog.logTagged("LocationMenuController", "onDismiss")
                // removes listeners
                itemClicks.removeAll()
                shown = false
                popup = null
            }
        })
        popupHelper.show()
        // Both fields are reset by the dismiss listener, which lets a later show proceed.
        popup = popupHelper
        shown = true
    }
}
