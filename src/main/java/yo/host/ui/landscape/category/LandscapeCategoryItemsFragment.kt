/*
 * Shows one landscape category as a grid of thumbnail cards and turns the streams of a
 * CategoryItemsViewModel into UI updates. doCreateView builds the toolbar, an empty ItemAdapter
 * and the grid, subscribes to the view model's loading flag, item list, per-item changes,
 * action-mode states, launch requests and dialog data, and sets up a ThumbnailLoader. Only then
 * does it call startWithArgs with the bundle built by newArguments. Clicks flow back from the
 * adapter callbacks into the view model, and activity results go there too. onCreate must run
 * before doCreateView, because the ActionModeController it creates is used when the listeners are
 * registered.
 */
package yo.host.ui.landscape.category

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.core.DebugLog
import app.core.DeviceProfile
import app.gl.PointF2
import k.a.o.view.setVisibleOrGone
import app.host.BaseFragment

import rs.lib.mp.x.EventListener
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings.translate
import rs.lib.mp.Crashlytics
import rs.lib.util.CommonUtils

import yo.host.ui.landscape.BackPressClickListener
import yo.host.ui.landscape.actionmode.ActionModeController
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.host.ui.landscape.cardimage.LandscapeShare
import yo.host.ui.landscape.cardimage.ThumbnailSizer
import yo.host.ui.landscape.cardimage.loader.ThumbnailLoader
import yo.host.ui.landscape.category2.LandscapeCardCallback
import yo.host.ui.landscape.category.LandscapeItemViewHolder
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.host.ui.landscape.state.model.ChoiceDialogData
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.landscape.state.model.detail.LandscapeEntry
import yo.valdero.activity.ValdeRoActivity

class LandscapeCategoryItemsFragment : BaseFragment() {
    private val thumbnailSize by lazy { ThumbnailSizer.getCellSize(checkNotNull(activity)) }
    private lateinit var viewModel: CategoryItemsViewModel
    private lateinit var progressBar: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var statUiController: ActionModeController
    private lateinit var thumbnailLoader: ThumbnailLoader

    init {
        setLogTag("LandscapeCategoryItemsFragment")
    }

    private fun computeThumbnailSize(): Int {
        return thumbnailSize
    }

    /**
     * Nothing is shown for null data or for data whose cancelable flag is false. Otherwise a
     * Yes/No dialog appears, and only Yes reaches the view model, through onBackPressed.
     */
    private fun showMessageDialog(dialogData: ChoiceDialogData?) {
        dialogData ?: return

        if (!dialogData.cancelable) {
            return
        }

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(dialogData.title)
        builder.setPositiveButton(translate("Yes")) { _, _ -> viewModel.onBackPressed() }
        builder.setNegativeButton(translate("No"), NoOpClickListener)
        val alertDialog = builder.create()
        alertDialog.setOnCancelListener(NoOpCancelListener)
        alertDialog.show()
    }

    /**
     * selected takes precedence: a selected entry only refreshes its row, even if it is also
     * highlighted. A highlighted, unselected entry has its row removed, and an entry with both
     * flags false changes nothing. A null entry throws.
     */
    private fun handleItemStateChange(item: LandscapeEntry?) {
        checkNotNull(item)
        DebugLog.logFormat("LandscapeCategoryItemsFragment", "onItemStateChange: ${item.index}, updated=${item.selected}, removed=${item.highlighted}")
        if (item.selected) {
            list.adapter?.notifyItemChanged(item.index)
        } else if (item.highlighted) {
            list.adapter?.notifyItemRemoved(item.index)
        }
    }

    /**
     * The whole list is replaced and fully rebound, so per-item animations are skipped and the
     * layout animation is replayed instead.
     */
    private fun showItems(items: List<LandscapeViewItem>) {
        setTitle(viewModel.categoryId)
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    /**
     * Returns true, meaning the back press is consumed, only while editing is enabled; otherwise
     * false leaves it to the default handling.
     */
    override fun doBackPressed(): Boolean {
        val editEnabled = viewModel.isEditEnabled()
        if (editEnabled) {
            viewModel.onBackPressed()
        }
        return editEnabled
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(yo.app.R.layout.landscape_category_items_fragment, container, false)
        val activity = checkNotNull(getActivity() as AppCompatActivity?)
        val toolbar = view.findViewById<View>(yo.app.R.id.toolbar) as Toolbar
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackPressClickListener(activity))
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(translate("Landscapes"))
        progressBar = view.findViewById<View>(yo.app.R.id.progress) as ProgressBar
        list = view.findViewById<View>(yo.app.R.id.list) as RecyclerView
        // Rows refreshed by notifyItemChanged, such as after a thumbnail arrives, are then redrawn
        // in place instead of fading.
        list.itemAnimator?.setChangeDuration(0) // sets an item animator duration to zero
        list.visibility=View.VISIBLE
        // The adapter must stay an ItemAdapter, because showItems casts to it; starting empty
        // means nothing binds before the loader exists.
        list.adapter = ItemAdapter(emptyList())
        val columnCount = ThumbnailSizer.getColumnCount(activity)
        list.layoutManager = GridLayoutManager(getActivity(), columnCount, RecyclerView.VERTICAL, false)
        // Scoped to this fragment through the provider, so the same instance is returned on later
        // lookups for this fragment.
        viewModel = ViewModelProviders.of(this).get(CategoryItemsViewModel::class.java)
        viewModel.loading.addListener(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                checkNotNull(value)
                progressBar.setVisibleOrGone(value)
            }
        })
        viewModel.itemList.addListener(object : EventListener<List<LandscapeViewItem>> {
            override fun onEvent(value: List<LandscapeViewItem>?) {
                checkNotNull(value)
                showItems(value)
            }
        })
        viewModel.itemChanges.addListener(ListenerFactory.fromLambda { handleItemStateChange(it) })
        // Relies on statUiController having been created in onCreate; a lateinit access before
        // that would throw.
        viewModel.actionModeStates.addListener(ListenerFactory.fromLambda { statUiController.onActionModeStateChanged(checkNotNull(it)) })
        viewModel.itemActions.addListener(ListenerFactory.fromLambda { startRequestActivity(checkNotNull(it)) })
        viewModel.screenState.addListener { showMessageDialog(it) }
        statUiController.setListener(viewModel.navigator.getActionModeListener())

        thumbnailLoader = ThumbnailLoader(checkNotNull(getActivity()))
        // Square size, matching the cell size set in onCreateViewHolder.
        thumbnailLoader.setThumbnailSize(PointF2(computeThumbnailSize().toFloat(), computeThumbnailSize().toFloat()))
        // When a thumbnail finishes loading, the row at its index is rebound so the holder can
        // show the image.
        thumbnailLoader.thumbnailReadySignal.addListener(ListenerFactory.fromLambda {
            val index = checkNotNull(it).index
            list.adapter?.notifyItemChanged(index)
        })
        // Called last so that every listener is registered before the view model starts emitting;
        // throws if the fragment was created without arguments.
        viewModel.startWithArgs(checkNotNull(arguments))
        return view
    }

    /**
     * Undoes the action-mode wiring from doCreateView and releases the thumbnail loader when the
     * fragment itself is destroyed.
     */
    override fun doDestroy() {
        statUiController.clearListener()
        thumbnailLoader.dispose(false)
        super.doDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statUiController = ActionModeController(checkNotNull(activity) as AppCompatActivity)
    }

    /**
     * The view model is disposed with the view, while doCreateView registers its listeners again
     * each time a view is built.
     */
    override fun onDestroyView() {
        viewModel.dispose()
        super.onDestroyView()
    }

    /**
     * The request type doubles as the request code, so onActivityResult hands the same type back
     * to the view model; for example, a share request comes back with code 6. Type 1 opens the
     * landscape card (a dialog activity on tablets) and requires extras. Types 7 and 8 open
     * ValdeRoActivity with the landscape action, and type 5 with the properties action, both
     * passing the request URI. Type 6 launches the share intent. Any other type is only recorded
     * to Crashlytics and starts nothing.
     */
    private fun startRequestActivity(request: LaunchRequest) {
        val intent: Intent
        when (request.type) {
            1 -> {
                if (DeviceProfile.isTablet) {
                    intent = Intent(getActivity(), LandscapeCardDialogActivity::class.java)
                } else {
                    intent = Intent(getActivity(), LandscapeCardActivity::class.java)
                }
                intent.putExtras(checkNotNull(request.extras))
                startActivityForResult(intent, request.type)
            }

            7, 8 -> {
                intent = Intent(getActivity(), ValdeRoActivity::class.java)
                intent.action = "ACTION_OPEN_LANDSCAPE.yo.valdero.activity"
                intent.data = request.uri
                startActivityForResult(intent, request.type)
            }

            5 -> {
                intent = Intent(getActivity(), ValdeRoActivity::class.java)
                intent.action = "yo.valdero.activity.ACTION_OPEN_PROPERTIES"
                intent.data = request.uri
                startActivityForResult(intent, request.type)
            }

            6 -> {
                startActivityForResult(LandscapeShare.createShareIntent(checkNotNull(request.extras)), request.type)
            }

            else -> Crashlytics.recordException(Exception("Unknown request code"))
        }
    }

    /**
     * The dialog closes itself when a button is pressed, so "No" needs no further action.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    /**
     * Cancelling the dialog with back or an outside touch leaves the view model untouched.
     */
    private object NoOpCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            // ignore
        }
    }

    /**
     * Inner class, so it can reach viewModel, thumbnailLoader and the shared thumbnail size of the
     * enclosing fragment.
     */
    private inner class ItemAdapter(items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeItemViewHolder>() {
        var items: List<LandscapeViewItem>

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
            // Each bind also passes the category's view item from the view model, so holders can
            // render against the current category.
            holder.bind(position, viewModel.getCategoryViewItem(), items[position])
        }

        /**
         * Each cell's thumbnail section is forced to the same square size the loader produces.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(yo.app.R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbView = view.findViewById<View>(yo.app.R.id.thumbnail_section)
            val lp = thumbView.getLayoutParams()
            lp.width = computeThumbnailSize()
            lp.height = computeThumbnailSize()
            return LandscapeItemViewHolder(view, callbacks)
        }

        /**
         * One callback object, created lazily, is shared by every holder and forwards loads to the
         * loader and clicks to the view model.
         */
        private val callbacks: LandscapeCardCallback by lazy {
            object : LandscapeCardCallback {
                override fun onLoadThumbnail(index: Int, item: LandscapeViewItem, thumbView: ImageView) {
                    thumbnailLoader.loadThumbnail(index, item, thumbView)
                }

                override fun onItemClick(index: Int, item: LandscapeViewItem) {
                    viewModel.onItemClick(index, item)
                }

                override fun onItemLongClick(index: Int, item: LandscapeViewItem): Boolean {
                    return viewModel.onItemLongClick(index, item)
                }
            }
        }

        init {
            this.items = items
        }
    }

    companion object {
        /**
         * These three keys make up the bundle that doCreateView later passes to startWithArgs.
         */
        fun newArguments(locationName: String, isGeoLocation: Boolean, categoryItem: Parcelable): Bundle {
            val args = Bundle()
            args.putString("locationName", locationName)
            args.putBoolean("isGeoLocation", isGeoLocation)
            args.putParcelable("categoryItem", categoryItem)
            return args
        }
    }
}
