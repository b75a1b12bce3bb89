/*
 * Shows landscape categories as leanback browse rows, with one horizontal row of cards per
 * category, driven by a LandscapeOrganizerViewModel scoped to the hosting activity. onCreate sets
 * up a ThumbnailLoader, then registers observers for category updates, progress, the unlock
 * dialog, scrolling and launch requests, and only after that calls initialize and start. Each
 * category update rebuilds the whole rows adapter from viewModel.items. Card clicks and thumbnail
 * requests travel from LandscapePresenter through one shared callback to the view model or the
 * loader. Activity results are handed back to the view model.
 */
package yo.tv.landscapes

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.core.DebugLog
import util.DensityUtils
import app.gl.PointF2
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.cardimage.loader.ThumbnailLoader
import yo.host.ui.landscape.category2.CategoryViewItem
import yo.host.ui.landscape.category2.LandscapeCardCallback
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.host.ui.landscape.dialog.UnlockLandscapeDialog
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.state.model.ChoiceDialogData
import yo.host.ui.landscape.state.model.ItemPosition
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.landscape.state.model.LandscapeDialogData
import yo.host.ui.landscape.state.model.VisibilityState

class LandscapeOrganizerBrowseFragment : BrowseSupportFragment() {

    /**
     * Supplies [CategoryPresenter] for every row header.
     */
    class CategoryPresenterSelector : PresenterSelector() {
        override fun getPresenter(o: Any): Presenter {
            return CategoryPresenter()
        }
    }

    /**
     * One ListRowPresenter is shared by every rows adapter that createRowsAdapter builds, so each
     * rebuild reuses it.
     */
    private val presenterSelector = ListRowPresenter()

    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var thumbnailLoader: ThumbnailLoader

    /**
     * Holds the unlock dialog while it is shown. It is cleared when handleUnlockDialogState
     * dismisses it or when the dialog's completeSignal fires.
     */
    private var unlockDialog: AlertDialog? = null

    /**
     * Built lazily and shared by every LandscapePresenter. Thumbnail requests go to the loader and
     * clicks go to the view model, while long clicks return false and are left unconsumed.
     */
    private val viewHolderModel: LandscapeCardCallback by lazy {
        object : LandscapeCardCallback {
            override fun onLoadThumbnail(categoryIndex: Int, item: LandscapeViewItem, target: ImageView) {
                thumbnailLoader.loadThumbnail(categoryIndex, item, target)
            }

            override fun onItemClick(position: Int, item: LandscapeViewItem) {
                viewModel.onItemClick(position, item)
            }

            override fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean {
                return false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.logTagged("LandscapeOrganizerBrowseFragment", "onCreate");

        // Throws IllegalStateException if the fragment is not attached to an activity.
        val activity = checkNotNull(activity)


        // Setup Browse Row)
        title = LocaleStrings.translate("Landscapes")
        setHeaderPresenterSelector(CategoryPresenterSelector())

        // 200 dp is converted to pixels and used for both thumbnail width and height, so
        // thumbnails are requested square.
        val cardSize = DensityUtils.dpToPxInt(activity, 200)
        thumbnailLoader = ThumbnailLoader(activity).apply {

            placeholderRes = R.drawable.tv_landscape_thumb_placeholder
            setAnimationEnabled(false)
            setThumbnailSize(PointF2(cardSize.toFloat(), cardSize.toFloat()))
            changeSignal.addListener(ListenerFactory.fromLambda {
                viewModel.onThumbnailLoaded()
            })
        }

        viewModel = ViewModelProviders.of(activity).get(LandscapeOrganizerViewModel::class.java)
        // The Boolean value is ignored, and every emission triggers a full rebuild from
        // viewModel.items.
        viewModel.categoriesUpdated.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                DebugLog.logTagged("LandscapeOrganizerBrowseFragment", "categoriesUpdated")
                refreshItems()
            }
        })
        // A null state is ignored, leaving the progress bar as it was.
        viewModel.progressState.observe(this, object : Observer<VisibilityState> {
            override fun onChanged(t: VisibilityState?) {
                if (t != null) {
                    if (t.visible) {
                        progressBarManager.show()
                    } else progressBarManager.hide()
                }
            }

        })
        viewModel.unlockDialogState.observe(this, object : Observer<ChoiceDialogData> {
            override fun onChanged(t: ChoiceDialogData?) {
                handleUnlockDialogState(t)
            }
        })
        viewModel.scrollState.observe(this, object : Observer<ItemPosition> {
            override fun onChanged(t: ItemPosition) {
                handleScrollState(t)
            }
        })
        viewModel.launchRequest.observe(this, object : Observer<LaunchRequest> {
            override fun onChanged(t: LaunchRequest) {
                launchCardActivity(t)
            }
        })
        viewModel.scrollState.observe(this, Observer {
            handleScrollState(it)
        })

        // The fragment must have been created with arguments, otherwise checkNotNull throws.
        viewModel.initialize(checkNotNull(arguments), savedInstanceState)
        viewModel.start()
    }

    private fun handleScrollState(state: ItemPosition) {
        DebugLog.logTagged("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=${state.y} horizontal=${state.x}")
        // Only vertical positions are applied, by selecting row y. The x value is logged but not
        // used.
        if (state.vertical) {
            setSelectedPosition(state.y)
        }
    }

    override fun onStart() {
        super.onStart()
        DebugLog.logTagged("LandscapeOrganizerBrowseFragment", "onStart");
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleUnlockDialogState(dialogState: ChoiceDialogData?) {
        if (dialogState == null) return
        // A cancelable state opens the unlock dialog, and a non-cancelable one dismisses any
        // dialog still open.
        if (dialogState.cancelable) {
            showUnlockDialog(dialogState)
        } else {
            unlockDialog?.let {
                it.dismiss()
                unlockDialog = null
            }
        }
    }

    private fun populateItems(items: List<CategoryViewItem>) {
        DebugLog.logTagged("LandscapeOrganizerBrowseFragment", "populateItems: categories=${items.size}")
        // A fresh rows adapter replaces the old one, so rows from the previous population are
        // dropped rather than merged.
        adapter = createRowsAdapter()

        val rowsAdapter = checkNotNull(adapter) as ArrayObjectAdapter
        items.forEach { categoryItem ->
            // Create row

            val presenter = LandscapePresenter(viewHolderModel)
            val adapter = ArrayObjectAdapter(presenter)

            // Each card keeps its index j within its own category. Categories of 3 and 2 items
            // give rows with indices 0 to 2 and 0 to 1. An empty category still gets a header row
            // with no cards.
            for (j in 0 until categoryItem.items.size) {
                val item = categoryItem.items.get(j)
                val listRowAdapterItem = LandscapeCardItem(j, categoryItem, item)
                adapter.add(listRowAdapterItem)
            }

            val headerItem = HeaderItem(LocaleStrings.translate(categoryItem.categoryTitle))
            rowsAdapter.add(ListRow(headerItem, adapter))
        }
    }

    private fun refreshItems() {
        val categories = viewModel.items.value
        // Skips the rebuild while items has no value yet.
        if (categories is List<CategoryViewItem>) {
            populateItems(categories)
        }
    }

    private fun showUnlockDialog(dialogState: ChoiceDialogData) {
        val activity = checkNotNull(activity)
        val builder = UnlockLandscapeDialog(activity)
        // Clears the field once the dialog completes, so a later non-cancelable state does not
        // dismiss a dialog that is already closed.
        builder.completeSignal.addListener(ListenerFactory.fromLambda {
            unlockDialog = null
        })
        // The state must be a LandscapeDialogData, or the cast throws ClassCastException.
        val dialog = builder.buildForLandscapeId((dialogState as LandscapeDialogData).landscapeId)
        dialog.show()
        unlockDialog = dialog
    }

    private fun createRowsAdapter(): ArrayObjectAdapter {
        return ArrayObjectAdapter(presenterSelector)
    }

    private fun launchCardActivity(request: LaunchRequest) {
        when (request.type) {
            // Only request type 16 starts LandscapeCardActivity, and other types are ignored. The
            // type doubles as the request code, which returns through onActivityResult to the view
            // model.
            16 -> {
                val intent = Intent(context, LandscapeCardActivity::class.java)
                intent.putExtras(checkNotNull(request.extras))
                startActivityForResult(intent, request.type)
            }
        }
    }

}
