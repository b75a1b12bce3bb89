/*
 * Builds the search panel entirely in code. A bar holds the back button, the query field, and the
 * clear and voice buttons. Below it come a subtitle, a spinner, a status line and a RecyclerView
 * of rows. User actions leave through the Signal fields: typing, the keyboard's Done action, the
 * back button or the back key while the keyboard is up, and row taps, long presses and menu taps.
 * The owner pushes data in through items, selectedIndex, highlight, setState, setFilter and
 * setText. release clears every signal and detaches the list's adapter.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.ObservableProperty
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import yo.app.R

/**
 * The location search box and its list: a query field with back, clear and voice buttons, a status
 * line and the rows of [LocationListItem]. It only shows what it is given and reports what the user
 * does; the view model decides.
 *
 * States ([setState]): 0 shows the list, 1 loading, 2 network error, 3 nothing found, 5 location
 * access disabled. View states ([viewState]): 0 collapsed to the query field, 1 expanded with the
 * list.
 */
class LocationSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Pairs the tapped menu button with the item of its row, as sent through onItemMenu.
     */
    class ItemMenuPayload(val view: View, val item: LocationListItem)

    /**
     * Per-row signals: RowAdapter dispatches onItemClick on a row tap, onItemFavorite on a long
     * press and onItemMenu on a menu-button tap.
     */
    class ItemCallback {
        val onItemClick = Signal<LocationListItem>()
        val onItemMenu = Signal<ItemMenuPayload>()
        val onItemDelete = Signal<LocationListItem>()
        val onItemFavorite = Signal<LocationListItem>()
    }

    /** True while the soft keyboard is meant to be up, that is while the query field has focus. */
    val adsState = ObservableProperty(false)
    /**
     * Tap signals carry no data and are dispatched with null.
     */
    val onClearTapped = Signal<Any?>()
    val onBackTapped = Signal<Any?>()
    /**
     * Carries the whole field text after each typed edit; text written through setText or query is
     * not reported here.
     */
    val onQueryChanged = Signal<String>()
    val onDoneTapped = Signal<Any?>()
    val onVoiceTapped = Signal<Any?>()
    val onFocusChanged = Signal<Boolean>()
    val searchViewItemCallback = ItemCallback()

    /**
     * The listener set in init turns a back key press while the keyboard is up into onBackTapped.
     */
    private val input = EditTextWithBackListener(context)
    private val voiceButton = ImageButton(context)
    private val clearButton = ImageButton(context)
    private val statusView = TextView(context)
    private val subtitleView = TextView(context)
    private val progress = ProgressBar(context)
    private val list = RecyclerView(context)
    private val adapter = RowAdapter()
    /**
     * Case-insensitive substring that isShown tests while rows are bound; it stays null until
     * setFilter is called.
     */
    private var filterText: String? = null
    /**
     * Raised only while setText writes the field, so afterTextChanged skips onQueryChanged for
     * that write.
     */
    private var silentText = false
    /**
     * The voice button is shown only when this is true and the query field is empty.
     */
    private var voiceEnabled = false
    private var personalizedAds = false

    /** The rows shown; the view model changes them in place and reports the ranges it changed. */
    var items: List<LocationListItem> = emptyList()
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    /**
     * Position of the row whose name is drawn in bold; -1 matches no row, and every set rebinds
     * all rows.
     */
    var selectedIndex = -1
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    /**
     * Position of the row given a light grey background; -1 matches no row.
     */
    var highlight = -1
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    /**
     * 1 shows the list and any other value hides it; init sets 1, so the list starts visible.
     */
    var viewState = 0
        set(value) {
            field = value
            list.visibility = if (value == 1) View.VISIBLE else View.GONE
        }

    /**
     * Reads the live field text; writes go through setText and so do not fire onQueryChanged.
     */
    var query: String
        get() = input.text.toString()
        set(value) = setText(value)

    /**
     * A null or empty subtitle hides the line, so it takes no space.
     */
    var subtitle: String?
        get() = subtitleView.text?.toString()
        set(value) {
            subtitleView.text = value
            subtitleView.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

    /**
     * Counts every item, including rows hidden by the filter, because the adapter's count is
     * items.size.
     */
    val itemCount: Int
        get() = adapter.itemCount

    /**
     * Children are stacked top to bottom in this order: bar, subtitle, spinner, status line, list;
     * the list's weight of 1 gives it the remaining height.
     */
    init {
        orientation = VERTICAL
        val bar = LinearLayout(context)
        bar.gravity = Gravity.CENTER_VERTICAL
        val back = ImageButton(context)
        back.setImageResource(R.drawable.ic_arrow_back_grey_24dp)
        back.setOnClickListener { onBackTapped.dispatch(null) }
        bar.addView(back)
        input.setSingleLine()
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.hint = LocaleStrings.translate("Search")
        // Width 0 with weight 1 makes the field fill the bar between the back button and the clear
        // and voice buttons.
        bar.addView(input, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        clearButton.setOnClickListener { onClearTapped.dispatch(null) }
        bar.addView(clearButton)
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now)
        voiceButton.setOnClickListener { onVoiceTapped.dispatch(null) }
        bar.addView(voiceButton)
        addView(bar)
        subtitleView.visibility = View.GONE
        addView(subtitleView)
        progress.isIndeterminate = true
        addView(progress)
        addView(statusView)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // afterTextChanged runs for typed and programmatic changes alike. Buttons are refreshed in
        // both cases, but the signal fires only when silentText is false.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateButtons()
                if (!silentText) onQueryChanged.dispatch(s.toString())
            }
        })
        // Returning true for Done consumes the action; other actions return false and get the
        // field's default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            val done = actionId == EditorInfo.IME_ACTION_DONE
            if (done) onDoneTapped.dispatch(null)
            done
        }
        // Returning true makes onKeyPreIme consume the back key, so the owner alone decides what
        // back does while the keyboard is up.
        input.setOnEditTextImeBackListener { _, _ ->
            onBackTapped.dispatch(null)
            true
        }
        // adsState is updated before onFocusChanged listeners run, so they see the new value.
        input.setOnFocusChangeListener { _, hasFocus ->
            adsState.value = hasFocus
            onFocusChanged.dispatch(hasFocus)
        }
        // State 0 starts with the spinner and status line hidden.
        setState(0)
        viewState = 1
        updateButtons()
    }

    /**
     * Example: an empty query with voice enabled shows only the voice button; any text shows only
     * the clear button.
     */
    private fun updateButtons() {
        val empty = input.text.isNullOrEmpty()
        clearButton.visibility = if (empty) View.GONE else View.VISIBLE
        voiceButton.visibility = if (empty && voiceEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Only states 1, 2, 3 and 5 produce status text; any other value leaves it empty, which hides
     * the line. State 3 quotes the current query, so the query should be set first.
     */
    fun setState(state: Int) {
        progress.visibility = if (state == 1) View.VISIBLE else View.GONE
        statusView.text = when (state) {
            1 -> LocaleStrings.translate("Loading") + "..."
            2 -> LocaleStrings.translate("Network error")
            3 -> LocaleStrings.formatString("Nothing was found for \"{0}\"", query)
            5 -> LocaleStrings.translate("Location access disabled")
            else -> ""
        }
        statusView.visibility = if (statusView.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Rows whose name does not contain the filter text are hidden; null or empty shows all. */
    fun setFilter(text: String?) {
        filterText = text
        adapter.notifyDataSetChanged()
    }

    /**
     * Only notifies the adapter, which reads its count and rows from items, so items must already
     * lack those rows.
     */
    fun removeRange(start: Int, count: Int) {
        adapter.notifyItemRangeRemoved(start, count)
    }

    /**
     * Only notifies the adapter; items must already contain the new rows at start.
     */
    fun insertRange(start: Int, count: Int) {
        adapter.notifyItemRangeInserted(start, count)
    }

    /** Sets the query field without reporting it as typed. */
    fun setText(text: String) {
        // Equal text returns early, leaving the cursor and the watcher untouched.
        if (text == input.text.toString()) return
        // The flag brackets setText because the TextWatcher runs synchronously inside it.
        silentText = true
        input.setText(text)
        // Puts the cursor after the last character of the new text.
        input.setSelection(text.length)
        silentText = false
    }

    /**
     * The field is cleared without dispatching onQueryChanged, and state 0 drops any loading or
     * error line.
     */
    fun clearSearch() {
        setText("")
        setState(0)
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)
        // If the field had focus, clearing it also sets adsState to false and fires
        // onFocusChanged(false) through the focus listener.
        input.clearFocus()
    }

    fun setInputEnabled(enabled: Boolean) {
        input.isEnabled = enabled
    }

    fun isExpanded(): Boolean = viewState == 1

    fun expand() {
        viewState = 1
    }

    fun setVoiceEnabled(enabled: Boolean) {
        voiceEnabled = enabled
        updateButtons()
    }

    /** Kept for the ad request of the search screen; no ads are shown here. */
    fun setPersonalizedAdsEnabled(enabled: Boolean) {
        personalizedAds = enabled
    }

    /**
     * Drag and swipe act on the inner list, so the helper is attached to it rather than to this
     * layout.
     */
    fun attachItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(list)
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        // A null animator makes adapter changes appear at once, without animation.
        list.itemAnimator = if (enabled) androidx.recyclerview.widget.DefaultItemAnimator() else null
    }

    /** Drops every listener, so the view holds no reference to the fragment or its view model. */
    fun release() {
        adsState.removeAll()
        listOf(onClearTapped, onBackTapped, onDoneTapped, onVoiceTapped).forEach { it.removeAll() }
        onQueryChanged.removeAll()
        onFocusChanged.removeAll()
        with(searchViewItemCallback) {
            onItemClick.removeAll()
            onItemMenu.removeAll()
            onItemDelete.removeAll()
            onItemFavorite.removeAll()
        }
        // Detaching the adapter lets the list drop its row views together with their click
        // lambdas.
        list.adapter = null
    }

    /**
     * Search results always pass, so the filter narrows only home and recent rows. Example: filter
     * "par" keeps a row named "Paris" and hides "London".
     */
    private fun isShown(item: LocationListItem): Boolean {
        val filter = filterText
        return filter.isNullOrEmpty() || item.isSearchResult || item.name.contains(filter, ignoreCase = true)
    }

    private class RowHolder(val row: LinearLayout, val icon: ImageView, val name: TextView, val description: TextView,
                            val menu: ImageButton) : RecyclerView.ViewHolder(row)

    private inner class RowAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount(): Int = items.size

        /**
         * Each row is built in code: an icon, a weighted column of name and description, and a
         * menu button.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val row = LinearLayout(parent.context)
            row.gravity = Gravity.CENTER_VERTICAL
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val icon = ImageView(parent.context)
            row.addView(icon)
            val texts = LinearLayout(parent.context)
            texts.orientation = VERTICAL
            val name = TextView(parent.context)
            val description = TextView(parent.context)
            texts.addView(name)
            texts.addView(description)
            row.addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val menu = ImageButton(parent.context)
            menu.setImageResource(android.R.drawable.ic_menu_more)
            row.addView(menu)
            return RowHolder(row, icon, name, description, menu)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val item = items[position]
            // Filtered rows stay in the adapter, so positions still match items. They are hidden
            // with GONE and zero height.
            holder.row.visibility = if (isShown(item)) View.VISIBLE else View.GONE
            holder.row.layoutParams.height = if (isShown(item)) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            holder.name.text = item.name
            // Bold and plain are set on every bind, so a recycled row does not keep the bold of an
            // earlier position.
            holder.name.setTypeface(null, if (position == selectedIndex) Typeface.BOLD else Typeface.NORMAL)
            holder.description.text = item.description
            holder.description.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Resource 0 clears the icon on non-home rows, so a recycled home row does not keep
            // its icon.
            holder.icon.setImageResource(if (item.isHome) R.drawable.ic_home_grey600_24dp else 0)
            holder.row.setBackgroundColor(if (position == highlight) Color.LTGRAY else Color.TRANSPARENT)
            // The click lambdas capture the item bound now and are replaced on each bind.
            holder.row.setOnClickListener { searchViewItemCallback.onItemClick.dispatch(item) }
            holder.row.setOnLongClickListener {
                searchViewItemCallback.onItemFavorite.dispatch(item)
                true
            }
            // Search results get no menu button; home and recent rows do.
            holder.menu.visibility = if (item.isSearchResult) View.GONE else View.VISIBLE
            holder.menu.setOnClickListener { searchViewItemCallback.onItemMenu.dispatch(ItemMenuPayload(holder.menu, item)) }
        }
    }
}
