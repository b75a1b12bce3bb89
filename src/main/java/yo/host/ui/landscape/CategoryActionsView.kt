/*
 * Bottom action bar for a landscape category, with a Restore (find) button and an Add button whose
 * visibility follows the bound item's featured and adsFree flags. bind must run first because it
 * assigns the lateinit item and view model. It also subscribes once to the view model's category
 * events, so later changes re-run updateButtons. unbind, which also runs on detach, clears onClose
 * and drops that subscription.
 */
package yo.host.ui.landscape

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import app.core.DebugLog
import util.DrawableUtils
import k.a.o.view.setVisibleOrGone
import rs.lib.mp.x.EventListener
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

class CategoryActionsView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Assigned only in bind. updateButtons reads it, so calling that earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: CategoryViewItem
    private lateinit var viewModel: LandscapeOrganizerViewModel
    /**
     * Non-null while registered with the view model's category events. This keeps rebinding from
     * adding a second listener.
     */
    private var subscription: EventListener<CategoryViewItem>? = null
    /**
     * -1 means the view has never been bound. unbind checks it so it never touches the
     * still-unassigned viewModel.
     */
    private var index = -1
    var onClose: (() -> Unit)? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, the section's views become direct children of this
        // FrameLayout.
        inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
        index = -1
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
    }

    /**
     * For featured=true, Find is visible. For featured=false and adsFree=true, Find is INVISIBLE
     * and Add is visible. With both flags false, both buttons are GONE.
     */
    private fun updateButtons() {
        // The find button keeps its space while the add button is shown
        val buttonEmptyState: Int = if (item.adsFree) View.INVISIBLE else View.GONE
        getFind().visibility = if (item.featured) View.VISIBLE else buttonEmptyState
        getAdd().setVisibleOrGone(item.adsFree)
    }

    fun getEdit(): Button {
        return findViewById(R.id.edit_button)
    }
    private fun getFind(): Button {
        return findViewById(R.id.find_button)
    }

    private fun getAdd(): Button {
        return findViewById(R.id.add_button)
    }

    private fun getCategoryButtonsDivider(): View? {
        return findViewById(R.id.category_buttons_divider)
    }


    fun bind(index: Int, categoryItem: CategoryViewItem, viewModel: LandscapeOrganizerViewModel) {
        this.index = index
        this.item = categoryItem
        this.viewModel = viewModel

        // Hidden first so that a rebind never keeps a divider from an earlier item. It is shown
        // again below only when both buttons are visible.
        getCategoryButtonsDivider()?.visibility = View.GONE

        updateButtons()

        val text_color = R.color.yobrand_text_color;
        getFind().setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.tintDrawableByAttr(context, R.drawable.ic_search_grey_24dp, text_color), null, null, null)
        getFind().compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        getFind().setOnClickListener(FindClickListener(viewModel))
        getFind().text = LocaleStrings.translate("Restore") + "..."

        getAdd().setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.tintDrawableByAttr(context, R.drawable.ic_add_grey_24dp_v, text_color), null, null, null)
        getAdd().compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        getAdd().setOnClickListener(AddClickListener(viewModel))
        getAdd().text = LocaleStrings.translate("Add") + "..."

        if (categoryItem.adsFree && categoryItem.featured) {
            getCategoryButtonsDivider()?.visibility = View.VISIBLE
        }

        // Refresh the buttons whenever the view model reports a category item change
        if (subscription == null) {
            // The listener ignores the event's payload and refreshes from whichever item was bound
            // last.
            val subscription: EventListener<CategoryViewItem> = ListenerFactory.fromLambda { updateButtons() }
            viewModel.getCategoryEvents().addListener(subscription)
            this.subscription = subscription
        }

    }

    fun onOrientationChanged() {
        DebugLog.logTagged("CategoryActionsView", "onOrientationChanged")
        // Clearing before inflating avoids two copies of the section. The new buttons lack the
        // texts, icons and click listeners that bind set, so bind must be called again.
        removeAllViews()
        inflateLayout()
    }

    fun unbind() {
        onClose = null
        // viewModel is assigned only in bind, so a never-bound view returns here before using it.
        if (this.index == -1) {
            return
        }
        subscription?.let { viewModel.getCategoryEvents().removeListener(it) }
        subscription = null
    }

    override fun onDetachedFromWindow() {
        // Drops the view model listener so it stops calling updateButtons on a view that is off
        // screen.
        unbind()
        super.onDetachedFromWindow()
    }


    /**
     * The Find button is labelled Restore and forwards clicks to the view model's
     * restore-user-items action.
     */
    private class FindClickListener(private val viewModel: LandscapeOrganizerViewModel) :
        View.OnClickListener {
        override fun onClick(v: View) {
            viewModel.onRestoreUserItemsClick()
        }
    }

    /**
     * The Add button forwards clicks to the view model's browse action.
     */
    private class AddClickListener(private val viewModel: LandscapeOrganizerViewModel) :
        View.OnClickListener {
        override fun onClick(v: View) {
            viewModel.onBrowseClick()
        }
    }
}
