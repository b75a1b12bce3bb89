/*
 * Shows a list of LabelSpec items as rows with a title, an optional HTML summary and a radio
 * button that only displays each item's highlighted flag. selectItem sets that flag on exactly one
 * item and asks the list to rebind, and getView reads the flag again on every bind.
 */
package yo.host.ui.landscape.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import app.input.inertia.LabelSpec
import yo.app.R

class CheckedPropertyAdapter(context: Context, resourceId: Int, myItems: List<LabelSpec>) :
    ArrayAdapter<LabelSpec>(context, resourceId, myItems) {
    /**
     * This is the same list object given to the superclass, so flags changed through it are what
     * getItem returns in getView.
     */
    private val items: List<LabelSpec>

    init {
        items = myItems
    }

    /**
     * Highlights only the item at index and clears all the others, so an index outside 0 until
     * size clears every highlight. notifyDataSetChanged makes the visible rows rebind and pick up
     * the new state.
     */
    fun selectItem(index: Int) {
        val count = items.size
        for (i in 0 until count) {
            items[i].highlighted = i == index
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater: LayoutInflater
        val result: View
        // A recycled row is reused as it is, and a new one is inflated with attachToRoot false so
        // the parent can add it itself.
        if (convertView == null) {
            val service = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            inflater = service as LayoutInflater
            result = inflater
                .inflate(R.layout.checked_property_view_layout, parent, false)
        } else {
            result = convertView
        }
        val resources = context.resources
        val leftMargin = resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val rightMargin = resources.getDimensionPixelSize(R.dimen.triple_content_margin)
        val vMargin = resources.getDimensionPixelSize(R.dimen.half_content_margin)
        // Padding is set on every bind, so recycled rows get the same spacing as new ones.
        result.setPadding(leftMargin, vMargin, rightMargin, vMargin)
        val item = checkNotNull(getItem(position))
        val title = result.findViewById<View>(R.id.title) as TextView
        title.text = item.subtitle
        // A null text becomes an empty string before it is parsed as HTML, and the summary is
        // hidden when the text is null or empty.
        var summaryText = item.text?.toString()
        if (summaryText == null) summaryText = ""

        val summary = result.findViewById<TextView>(R.id.summary)
        summary.text = Html.fromHtml(summaryText)
        summary.visibility = if (TextUtils.isEmpty(item.text)) View.GONE else View.VISIBLE
        val radio: RadioButton = result.findViewById(R.id.radio)
        radio.isChecked = item.highlighted
        // The radio takes no clicks or focus, so its checked state changes only through
        // highlighted and selectItem.
        radio.isClickable = false
        radio.isFocusable = false
        // The row's tag holds its item, so a click handler can get the LabelSpec from the view.
        result.tag = item
        return result
    }
}
