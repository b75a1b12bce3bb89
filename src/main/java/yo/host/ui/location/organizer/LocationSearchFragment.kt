/*
 * Hosts a location search screen that shows a LocationSearchView and connects it to a
 * LocationSearchViewModel. User actions flow from the view to the view model through the listeners
 * set in bindSearchView, and view-model signals flow back through subscribeViewModel to update the
 * view. doCreateView must inflate rootView before anything reads searchView, then bind, subscribe,
 * restore saved state and only then start the view model. The fields adsAllowed, snackbar and the
 * orientation values are shared between the touch handler, the callbacks and the lifecycle
 * methods. The companion factories write the argument flags that the private getters read.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import app.host.BaseFragment
import yo.app.animation.ViewAnimator
import app.core.DebugLog
import app.core.DeviceProfile
import util.DensityUtils
import util.MemoryInfo
import platform.core.android.util.SpeechUtils
import rs.lib.mp.Crashlytics
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.options.HudPrefs
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.landscape.permission.ActivityPermissionChecker
import yo.host.ui.location.organizer.view.LocationAdapter
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.LocationManager2

class LocationSearchFragment : BaseFragment() {
    /**
     * Shows the per-item popup menu; it is dismissed in onStop and cleared in onDestroyView.
     */
    private val actionHelper = LocationMenuController()
    /**
     * Readable from outside, but only this class can assign it.
     */
    var viewModel = LocationSearchViewModel()
        private set
    /**
     * Lazy so the provider is built only when doCreateView checks isEnabled for an initial home
     * search.
     */
    private val locationHolder: Lazy<LocationManager2> = lazy { CurrentLocationProvider() }
    /**
     * Written from searchView.adsState, from HudPrefs in doCreateView and in showDeleteSnackbar.
     * It is stored back through HudPrefs.setKeyboardVisible whenever gpsState fires.
     */
    private var adsAllowed = false
    /**
     * Refreshed on each ACTION_DOWN and at the end of every onConfigurationChanged, which compares
     * the new orientation against it.
     */
    private var currentOrientation = 0
    private var initialOrientation = 0
    private lateinit var rootView: View
    /**
     * A reused buffer that getGlobalVisibleRect fills on each touch, so no Rect is allocated per
     * event. isOutsideTouch reads its bottom.
     */
    private val visibleRect = Rect()
    /**
     * The search view's layout width before any 420 dp override, restored when a phone returns to
     * portrait.
     */
    private var layoutSearchViewWidth = 0
    private var adapter: LocationAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var snackbar: Snackbar? = null
    private val touchListener = object : View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // If the search view has no visible area, the touch is passed on unhandled.
            if (!searchView.getGlobalVisibleRect(visibleRect)) return false

            // Only the down event decides; move and up events always pass through.
            if (event.action != MotionEvent.ACTION_DOWN) return false

            currentOrientation = resources.configuration.orientation

            val landscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE

            // On tablets and landscape phones, every down on the root counts as outside wherever
            // it lands. On portrait phones it counts only if isOutsideTouch agrees. Returning true
            // consumes the event.
            if (isOutsideTouch(event) || (DeviceProfile.isPhone && landscape) || DeviceProfile.isTablet) {
                viewModel.onTouchOutside()
                return true
            }

            return false
        }

        // A touch below the search view counts as outside on older systems,
        // otherwise only when it is close to the left or right screen edge.
        private fun isOutsideTouch(event: MotionEvent): Boolean {
            // Below Q, being under the search view is enough by itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (event.rawY > visibleRect.bottom) {
                    return true
                }
            }

            // At density 3, the 48 dp edge is 144 px, so on a 1080 px wide screen a touch
            // qualifies when rawX < 144 or rawX > 936.
            val regionWidth = DensityUtils.dpToPxInt(activity, 48)

            val screenSize = MemoryInfo.getScreenSize(activity)

            val touchLeftEdge = event.rawX < regionWidth
            val touchRightEdge = event.rawX > screenSize.x - regionWidth
            val touchFullscreenEdge = touchLeftEdge || touchRightEdge

            // On Q and later, the touch must be both below the search view and inside an edge
            // strip.
            val isOutsideTouch = event.rawY > visibleRect.bottom && touchFullscreenEdge

            return isOutsideTouch
        }
    }

    /**
     * Zero when there are no arguments or no key, which makes doCreateView use the default layout.
     */
    private val customLayout: Int
        get() = arguments?.getInt("custom_layout") ?: 0

    /**
     * Looked up on every access. It needs rootView, which is lateinit, so any read before
     * doCreateView throws.
     */
    private val searchView: LocationSearchView
        get() = rootView.findViewById(R.id.search_view_root)

    private val suggestionsSection: View
        get() = rootView.findViewById(R.id.suggestions_section)

    /**
     * This and the next two flags are false when absent; only the companion factories set them.
     */
    private val isGdprEnabled: Boolean
        get() = arguments?.getBoolean("gdpr_enabled") ?: false

    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    init {
        setLogTag("LocationSearchFragment")
    }

    /**
     * Null values are skipped by most listeners, so a null emission leaves the view unchanged.
     */
    private fun subscribeViewModel() {
        viewModel.gpsState.addListener {
            HudPrefs.setKeyboardVisible(adsAllowed)
        }
        viewModel.items.addListener { list ->
            list?.let { searchView.items = it }
        }
        viewModel.selectedIndex.addListener { index ->
            index?.let { searchView.selectedIndex = it }
        }
        viewModel.searchViewState.addListener { state ->
            state?.let { setSearchViewState(it) }
        }
        viewModel.highlight.addListener { index ->
            index?.let { searchView.highlight = it }
        }
        // The first and second array elements are passed through unchanged as the two arguments of
        // removeRange, and likewise for insertRange below.
        viewModel.removedRange.addListener { range ->
            range?.let { searchView.removeRange(it[0], it[1]) }
        }
        viewModel.insertedRange.addListener { range ->
            range?.let { searchView.insertRange(it[0], it[1]) }
        }
        viewModel.searchState.addListener { state ->
            state?.let { searchView.setState(it) }
        }
        viewModel.query.addListener { query ->
            query?.let { searchView.query = it }
        }
        // The view state is reset with setState(0) before the items are replaced, even when
        // results is null.
        viewModel.searchResults.addListener { results ->
            searchView.setState(0)
            results?.let { searchView.items = it.toList() }
        }
        viewModel.hint.addListener { hint ->
            searchView.subtitle = hint
        }
        viewModel.filter.addListener { filterType ->
            searchView.setFilter(filterType)
        }
        viewModel.clearCommand.addListener {
            searchView.clearSearch()
        }
        viewModel.hideKeyboard.addListener {
            searchView.hideKeyboard()
        }
        viewModel.refresh.addListener {
            searchView.setInputEnabled(true)
        }
        viewModel.launchRequest.addListener { request ->
            request?.let { openLocationSettings(it) }
        }
        viewModel.permissionRequests.addListener {
            showLocationPermissionDialog()
        }
        viewModel.textChanges.addListener { text ->
            text?.let { searchView.setText(it) }
        }
        // Each delete request shows an undo snackbar for that position and item.
        viewModel.onDeleteRequested { position, item ->
            showDeleteSnackbar(position, item)
        }
    }

    /**
     * The dialog has only a positive button, which forwards to onOpenSettings. Any other dismissal
     * does nothing.
     */
    private fun showLocationPermissionDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            LocaleStrings.translate("YoWindow was denied location access.") +
                    " " + LocaleStrings.translate("Enable location access in YoWindow system settings.")
        )
        builder.setPositiveButton(
            LocaleStrings.formatString("Open {0}",
                LocaleStrings.getOptionsLabel())
        ) { _, _ ->
            viewModel.onOpenSettings()
        }
        builder.create().show()
    }

    private fun openLocationSettings(request: LaunchRequest) {
        // Only type 11 is acted on; requests of any other type are ignored.
        if (request.type == 11) {
            MemoryInfo.openLocationSettings(activity)
        }
    }

    private fun setSearchViewState(state: Int) {
        searchView.viewState = state
    }

    /**
     * At most one snackbar is tracked: the previous one is dismissed and forgotten before the new
     * one is built.
     */
    private fun showDeleteSnackbar(i: Int, locationItem: LocationListItem) {
        val wasVisible = snackbar != null
        snackbar?.dismiss()
        snackbar = null
        DebugLog.logTagged(logTag, "showSnackbar: ${locationItem.name}, previous visible $wasVisible")
        searchView.highlight = i

        // Copies the view's current adsState into adsAllowed.
        val adsState = searchView.adsState.value
        searchView.setInputEnabled(true)
        adsAllowed = adsState

        val callback = object : Snackbar.Callback() {
            private var undoClicked = false

            // Stores the shown bar so onStop can dismiss it.
            override fun onShown(transientBottomBar: Snackbar?) {
                DebugLog.logTagged(logTag, "showSnackbar: shown ${locationItem.name}")
                this@LocationSearchFragment.snackbar = transientBottomBar
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION is the event Snackbar reports when its action button, here
                // Undo, closes it.
                val cancelled = event == DISMISS_EVENT_ACTION
                DebugLog.logTagged(logTag, "showSnackbar: dismiss for ${locationItem.name}, cancelled $cancelled, event=$event")
                this@LocationSearchFragment.snackbar = null

                if (cancelled) return
                if (undoClicked) return
                undoClicked = true
            }
        }
        val snackbar = Snackbar.make(searchView, LocaleStrings.translate("Delete"), Snackbar.LENGTH_SHORT)

        // Undo hands the view model the original position and item captured at show time.
        snackbar.setAction(LocaleStrings.translate("Undo")) { viewModel.onUndoDelete(i, locationItem) }
        snackbar.addCallback(callback)
        snackbar.show()
        // Assigned right away as well, so a second delete that arrives before onShown still
        // dismisses this bar.
        this.snackbar = snackbar
    }

    private fun bindSearchView() {
        // Expands only if collapsed, so repeated binding does not re-expand.
        if (!searchView.isExpanded()) searchView.expand()
        searchView.adsState.addListener { state ->
            state?.let { adsAllowed = state }
        }
        searchView.onClearTapped.addListener(ListenerFactory.fromLambda { viewModel.onClearSearch() })
        searchView.onBackTapped.addListener { viewModel.onBackPressed() }
        searchView.onQueryChanged.addListener { query ->
            query?.let { viewModel.onSearchQuery(it) }
        }
        searchView.onDoneTapped.addListener { viewModel.onSearchCancel() }
        searchView.onVoiceTapped.addListener { viewModel.onVoiceInput() }

        val isVoiceEnabled = SpeechUtils.isVoiceEnabled(activity)
        searchView.searchViewItemCallback.onItemClick.addListener { item ->
            viewModel.onItemClick(item as LocationListItem)
        }
        // Each menu tap adds a once-listener to menuState before calling onMenuOpened, so a state
        // published during that call is not missed. A second once-listener on itemClicks then
        // forwards the chosen command with the same item. checkNotNull throws if the payload,
        // state, command or activity is null.
        searchView.searchViewItemCallback.onItemMenu.addListener { payload ->
            val itemPayload = checkNotNull(payload)
            viewModel.menuState.addOnceListener { menuState ->
                checkNotNull(menuState)
                val fragmentActivity = checkNotNull(activity)
                actionHelper.show(fragmentActivity, itemPayload.view, menuState)
                actionHelper.itemClicks.addOnceListener(ListenerFactory.fromLambda { command ->
                    checkNotNull(command)
                    viewModel.onItemCommand(command, itemPayload.item as LocationListItem)
                })
            }

            viewModel.onMenuOpened(itemPayload.item)
        }
        searchView.searchViewItemCallback.onItemDelete.addListener { item ->
            item?.let { viewModel.onItemDelete(it) }
        }
        searchView.searchViewItemCallback.onItemFavorite.addListener { item ->
            item?.let { viewModel.onItemFavorite(it) }
        }
        searchView.onFocusChanged.addListener { viewModel.onFocusChanged() }
        searchView.setVoiceEnabled(isVoiceEnabled)
        searchView.setPersonalizedAdsEnabled(isGdprEnabled)

        // The adapter also serves as the ItemTouchHelper callback for drag moves and swipes. Both
        // are kept in fields.
        val adapter = LocationAdapter()
        this.adapter = adapter
        val itemTouchHelper = ItemTouchHelper(adapter)
        this.itemTouchHelper = itemTouchHelper
        adapter.setOnItemMoved { from, to -> viewModel.onItemMoved(from, to) }
        adapter.setOnItemSwiped { pos ->
            val list = viewModel.items.value
            DebugLog.logTagged(logTag, "onItemSwipe: list items=" + viewModel.items.value)
            // An out-of-range position is still forwarded. For example, with 3 items and pos 3,
            // the search state and both counts are first recorded to Crashlytics for diagnosis.
            if (pos > list.size - 1) {
                Crashlytics.setInt("searchState", viewModel.searchState.value)
                Crashlytics.setInt("searchViewItemsCount", searchView.itemCount)
                Crashlytics.setInt("listItemCount", viewModel.items.value.size)
            }
            viewModel.onItemSwiped(pos)
        }
        searchView.attachItemTouchHelper(itemTouchHelper)
    }

    /**
     * Returns whatever the view model reports for the back press.
     */
    override fun doBackPressed(): Boolean {
        return viewModel.onBackPressed()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val custom = customLayout
        // A positive custom layout id from the arguments wins; otherwise the default layout is
        // inflated.
        rootView = inflater.inflate(if (custom > 0) custom else R.layout.location_search_fragment, container, false)
        val large = resources.getBoolean(R.bool.large_screen)
        initialOrientation = resources.configuration.orientation
        // Captured before any override, so portrait can restore it later.
        layoutSearchViewWidth = searchView.layoutParams.width
        val landscape = initialOrientation == Configuration.ORIENTATION_LANDSCAPE
        // Large screens or a landscape start get a fixed 420 dp width, for example 840 px at
        // density 2.
        if (large || landscape) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DensityUtils.dpToPxInt(context, 420)
            searchView.layoutParams = layoutParams
        }

        rootView.setOnTouchListener(touchListener)
        bindSearchView()
        subscribeViewModel()
        // Read before restoreState and start so the view model starts with the stored value.
        adsAllowed = HudPrefs.isKeyboardVisible()
        viewModel.setAdsAllowed(adsAllowed)
        // Saved state is restored before start, so start sees the restored values.
        savedInstanceState?.let { viewModel.restoreState(it) }
        viewModel.start()
        searchView.setAnimationsEnabled(true)
        if (adsAllowed) searchView.hideKeyboard()

        // Runs after start so this view state is applied last.
        if (isInitialHomeSearch && !locationHolder.value.isEnabled()) {
            searchView.setState(5)
        }

        return rootView
    }

    /**
     * Only non-large screens switch width on rotation; large screens keep the width set in
     * doCreateView. currentOrientation is updated in every case.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val large = resources.getBoolean(R.bool.large_screen)
        val newOrientation = resources.configuration.orientation
        if (!large) {
            if (currentOrientation != newOrientation) {
                val landscape = newOrientation == Configuration.ORIENTATION_LANDSCAPE
                if (landscape) {
                    val layoutParams = searchView.layoutParams
                    layoutParams.width = DensityUtils.dpToPxInt(context, 420)
                    searchView.layoutParams = layoutParams
                } else {
                    val layoutParams = searchView.layoutParams
                    layoutParams.width = layoutSearchViewWidth
                    searchView.layoutParams = layoutParams
                }
                // Notified only when the orientation actually differs from the last recorded one.
                viewModel.onOrientationChanged(newOrientation)
            }
        }
        currentOrientation = newOrientation
    }

    /**
     * Runs before doCreateView, so the view model gets its permission checker and modes before
     * start. checkNotNull requires an attached activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setPermissionChecker(ActivityPermissionChecker(checkNotNull(activity)))
        DebugLog.logTagged(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        viewModel.setInitialHomeSearch(isInitialHomeSearch)
        viewModel.setPickerMode(isPickerMode)
    }

    /**
     * Teardown happens while the view still exists: the view model is notified and disposed, the
     * menu cleared, the touch listener detached and the search view released before super.
     */
    override fun onDestroyView() {
        DebugLog.logTagged(logTag, "onDestroyView")
        viewModel.onViewDestroyed()
        viewModel.dispose()
        actionHelper.clear()
        rootView.setOnTouchListener(null)
        searchView.release()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    /**
     * The view model writes its state here; doCreateView reads it back through restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        viewModel.saveState(outState)
    }

    override fun onStop() {
        // The field is also nulled here, so a later delete does not try to dismiss a stale bar.
        snackbar?.dismiss()
        snackbar = null
        actionHelper.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLog.logTagged(logTag, "onViewCreated")

        host
        rootView.visibility = View.VISIBLE
        // Reveals the suggestions section with a 300 ms expand animation once the view exists.
        ViewAnimator(suggestionsSection).apply {
            hiddenSignal.addListener { }
            setExpandDuration(300)
        }.expand()
    }

    companion object {
        /**
         * Builds the normal search screen. The picker and custom-layout keys are left out, so both
         * read as off.
         */
        fun create(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
            val bundle = Bundle()
            bundle.putBoolean("initial_home_search", initialHomeSearch)
            bundle.putBoolean("gdpr_enabled", gdprEnabled)
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Sets picker mode and the picker layout. The home-search and GDPR flags are absent and
         * read as false.
         */
        fun createPicker(): LocationSearchFragment {
            val bundle = Bundle()
            bundle.putBoolean("is_picker_mode", true)
            bundle.putInt("custom_layout", R.layout.location_picker_fragment)
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }
    }
}
