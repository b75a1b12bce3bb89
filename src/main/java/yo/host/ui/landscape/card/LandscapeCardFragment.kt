/*
 * Shows the detail card for one landscape passed in the fragment arguments, with a header
 * (preview, toolbar, open or unlock button, binding property, login and logout) above a list of
 * comments, and reports the user's choice back to the host activity as an activity result. The
 * whole screen is one RecyclerView whose ConcatAdapter holds four adapters in fixed order: header,
 * comments, retry footer and placeholder. The getters near the end reach each of them by that
 * index. Child fragments are added under string tags and looked up by the same tags on every
 * access, so the tags must match. Most header wiring runs in onHeaderViewBound each time the
 * header adapter binds its view, and sharing may have to wait for the card bitmap or the manifest,
 * which sharePending tracks across the loading callbacks.
 */
package yo.host.ui.landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import app.core.DebugLog
import app.core.DeviceProfile
import k.a.o.view.inflater
import k.a.o.view.performAfterLayoutFinishes
import k.a.o.view.setVisibleOrGone
import k.a.o.view.setVisibleOrInVisible
import fragment.FragmentKt
import app.gl.PointF2
import rs.lib.mp.Flags
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.x.ListenerFactory
import rs.lib.mp.locale.LocaleStrings

import yo.app.R
import app.comments.CommentEditFragment
import app.comments.CommentInputFragment as ReplyFragment
import app.comments.CommentItem as CommentsAdapterItem
import app.comments.CommentsAdapter
import app.comments.CommentsFragment
import app.comments.model.CommentItem
import app.comments.model.CommentsViewModel
import app.comments.model.SignInViewModel
import app.host.BaseFragment
import yo.host.HostManager
import yo.host.nav.UnlockNavigator
import yo.host.rename.RenameLocationDialog
import yo.host.ui.landscape.BackPressClickListener
import yo.host.ui.landscape.actionmode2.EditLandscapeController
import yo.host.ui.landscape.actionmode2.LandscapeSelectionController
import yo.host.ui.landscape.dialog.CheckedPropertyAdapter
import yo.host.ui.landscape.dialog.LandscapeChooserDialog
import yo.host.ui.landscape.category2.LandscapeViewItem
import yo.host.ui.landscape.repository.AuthorLandscapeRepository
import yo.host.ui.landscape.repository.ImportedLandscapeRepository
import yo.host.ui.landscape.repository.PhotoLandscapeRepository
import yo.host.ui.landscape.state.model.ChoiceDialogData
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.landscape.state.model.detail.CategoryInfo
import yo.host.ui.landscape.cardimage.LandscapeShare
import yo.host.ui.landscape.cardimage.ThumbnailSizer
import yo.host.ui.landscape.util.thumbnail.ThumbnailLoader
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.PropertyView
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.valdero.activity.ValdeRoActivity
import yo.valdero.core.PhotoLandscapeHelper
import yo.valdero.ui.view.ProgressView

/**
 * Landscape card screen.
 */
class LandscapeCardFragment : BaseFragment() {
    /**
     * Set by onHeaderViewBound and cleared on rotation. The header widget getters read through it,
     * so the ones wrapped in checkNotNull throw until the header has been bound.
     */
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup
    private lateinit var toolbar: Toolbar
    /**
     * Last known configuration orientation. It stays -1 until onCreate reads the current one, and
     * onConfigurationChanged compares against it to detect a rotation.
     */
    private var orientation = -1
    /**
     * Set once the editor reports a landscape id. After that, a back press finishes with code 12,
     * and finishWithCurrentItem adds KEY_EDITED to the result.
     */
    private var edited = false
    private var alertDialog: AlertDialog? = null
    private lateinit var shareController: LandscapeCardShareController
    private val landscapeEditor = EditLandscapeController()
    private val bindingController = LandscapeSelectionController()
    /**
     * At most one manifest load runs at a time: startManifestLoad throws while this is set, and
     * onDestroyView detaches its listeners, cancels it and clears it.
     */
    internal var manifestLoadTask: LandscapeManifestLoadTask? = null
    private lateinit var signInViewModel: SignInViewModel
    internal lateinit var cardViewModel: LandscapeCardViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private var landscapeThumbnail: ThumbnailLoader? = null
    /**
     * The binding chooser currently on screen, if any. showBindingDialog uses it to decide whether
     * to update the selection, dismiss the dialog or build a new one.
     */
    private var bindingDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Status bar color saved by setupToolbar before it turns the bar black in portrait.
     * onHiddenChanged puts it back when the fragment is hidden; it is 0 until saved.
     */
    private var statusBarColor = 0
    private val blackColor = Color.BLACK

    // share is pending
    private var sharePending = false
    /**
     * Assigned in onHeaderViewBound. updateBindingProperty writes to it, so binding info that
     * arrives before the header is bound would hit an uninitialized lateinit.
     */
    private lateinit var bindingProperty: PropertyView
    /**
     * The argument-backed values are read once, on first use. checkNotNull only fails when there
     * is no arguments bundle at all, because getBoolean and getInt return false or 0 for a missing
     * key.
     */
    private val isGeoLocation: Boolean by lazy { checkNotNull(arguments?.getBoolean(KEY_GEO_LOCATION_FLAG)) }
    /**
     * getString returns null for a missing key, so this throws if the arguments lack
     * KEY_LOCATION_TITLE.
     */
    private val locationName: String by lazy { checkNotNull(arguments?.getString(KEY_LOCATION_TITLE)) }
    private val bindingType: Int by lazy { checkNotNull(arguments?.getInt(KEY_BINDING_TYPE)) }
    internal lateinit var landscapeItem: LandscapeViewItem
    /**
     * Edge used for the thumbnail in the non-portrait layout: the value from
     * ThumbnailSizer.getColumnCount times 1.5, truncated. A value of 300 gives 450. It also caps
     * the author text width and sets the open button width.
     */
    private val thumbnailSize: Int by lazy {
        val activity = checkNotNull(activity)
        val defaultWidth = ThumbnailSizer.getColumnCount(activity) * 1.5f
        defaultWidth.toInt()
    }

    init {
        setLogTag(TAG)
    }

    /**
     * An edit wins: the result is code 12 and the back press is consumed.
     */
    override fun doBackPressed(): Boolean {
        if (edited) {
            finishWithCode(12)
            return true
        }
        // The binding mode only counts when the item is selected. finishWithCode sets RESULT_OK
        // and finishes the activity, and the base back handling still runs afterwards.
        if (landscapeItem.selected && bindingController.changed) {
            finishWithCode(Activity.RESULT_OK)
        }
        return super.doBackPressed()
    }

    /**
     * Builds the root view, attaches the reply input fragment to its container, and sets up the
     * list with its four-part adapter. Runs on every view creation.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        DebugLog.logTagged(TAG, "doCreateView: isPortrait=${isPortrait()}")
        rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
        val activity = checkNotNull(activity) as AppCompatActivity
        val replyFragment = ReplyFragment()
        val replyFragmentContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        // commitNow attaches the fragment synchronously, so setupViews and the replyFragment
        // getter, which finds it by tag, work immediately. Unlike the fragments added in onCreate,
        // this one is added on every view creation.
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        replyFragment.setupViews(replyFragmentContainer)
        shareController = LandscapeCardShareController(activity)
        val llm = LinearLayoutManager(activity)
        llm.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = llm
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        // When the finger lifts, a visible reply box is dismissed and the touch is consumed;
        // otherwise the list handles the touch as usual.
        recyclerView.setOnTouchListener { _, event -> onCommentsTouch(event) }

        // With SHARED_STABLE_IDS, ConcatAdapter requires every child adapter to report stable ids,
        // which is why the header, footer and placeholder adapters call setHasStableIds(true).
        // Isolated view types keep the children's view type numbers from clashing.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        // The order fixes the indices used by headerAdapter, commentsAdapter, footerAdapter and
        // placeholderAdapter. scrollItemIntoView also adds 1 to a comment index to step past the
        // header.
        val adapter: RecyclerView.Adapter<*> = ConcatAdapter(config).apply {
            addAdapter(createHeaderAdapter())
            addAdapter(CommentsAdapter())
            // The retry footer calls back here to reload the comments through the view model.
            val retryCallback = object : ErrorViewHolder.RetryCallback {
                override fun onRetry() {
                    commentsViewModel.retryComments()
                }
            }
            val retryAdapter = FooterAdapter()
            retryAdapter.setHasStableIds(true)
            retryAdapter.setCallback(retryCallback)
            addAdapter(retryAdapter)
            val placeholderAdapter = PlaceholderAdapter()
            placeholderAdapter.setHasStableIds(true)
            addAdapter(placeholderAdapter)
        }
        recyclerView.adapter = adapter
        if (shouldScrollToComments) {
            // Fills the screen with placeholder rows so the comment editor can be scrolled to the
            // top before any comments exist. For example, 1920 px / 200 px per row gives 9, plus 1
            // is 10 rows. commentsObserver sets the count back to 0 once comments arrive.
            val itemHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            placeholderAdapter.setItemCount(resources.displayMetrics.heightPixels / itemHeight + 1)
        }
        return rootView
    }

    /**
     * Drops every listener on the card view model's loading signals, including the observers added
     * by addCardFragment, and resets the binding controller.
     */
    override fun doDestroy() {
        landscapeEditor.clear()
        cardViewModel.loading.removeAll()
        cardViewModel.loadingResult.removeAll()
        bindingController.reset()
        super.doDestroy()
    }

    /**
     * The editor gets the first chance at the result, then sign-in. Each returns true when it
     * consumed the result, and only unclaimed results reach the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (landscapeEditor.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A rotation drops headerView, so header getters return null or throw until refresh rebinds
     * the header and onHeaderViewBound stores the new view. The refresh happens on every
     * configuration change, rotation or not.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        DebugLog.logTagged(TAG, "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged")

        if (orientationChanged) {
            headerView = null
        }
        orientation = newConfig.orientation
        headerAdapter.refresh()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        // The item comes from the arguments, and its landscapeInfo is then filled from
        // LandscapeInfoCollection by id. If the collection has no entry it stays null, and the
        // later checkNotNull reads of landscapeInfo throw.
        val item = checkNotNull(arguments?.getParcelable<LandscapeViewItem>(KEY_LANDSCAPE_ITEM))
        item.landscapeInfo = LandscapeInfoCollection.get(item.landscapeId)
        landscapeItem = item
        // These listeners call updateBindingProperty and showBindingDialog. Both depend on the
        // header (bindingProperty) or the activity being available.
        bindingController.infoState.addListener(bindingStateListener)
        bindingController.dataState.addListener(bindingDialogListener)
        // Only on first creation. After recreation the fragment manager restores these child
        // fragments itself, and the getters find them again by tag.
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(landscapeItem)
            childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commitNow()
            val commentsFragment = CommentsFragment.newInstance(landscapeItem.shortId, commentHex)
            childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commitNow()
            // Comment load status drives the retry footer, which is adapter index 2.
            commentsFragment.statusListener = { status -> footerAdapter.setState(status) }
            val commentEditFragment = CommentEditFragment()
            childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commitNow()
        }
        val activity = checkNotNull(activity)
        // The comments and card view models are scoped to this fragment, while signInViewModel
        // below is scoped to the activity and so is shared with anything else that asks the
        // activity for it.
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        cardViewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        // Hides the author line for a null or empty title. Before the header is bound, authorView
        // is null and the update is skipped.
        cardViewModel.author.addListener { title: String? ->
            authorView?.let { it.setVisibleOrGone(!title.isNullOrEmpty()) }

            authorView?.text = title

            authorView?.setOnClickListener {
                cardViewModel.onAuthorClick()
            }
        }

        // A null visibility value throws.
        cardViewModel.bottomIconVisible.addListener { isVisible: Boolean? ->
            checkNotNull(isVisible)
            bottomRightIcon?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        // Google's sign-in: Login, or a comment sent before signing in, starts it; its result comes back
        // through onActivityResult, and the account's token signs the commenter in (a waiting comment is sent then).
        signInViewModel.signInClient = HostManager.getInstance().weatherProvider.createActivityComponent(activity)
        // Launching from this fragment makes the result arrive in this fragment's
        // onActivityResult, where signInViewModel gets its turn.
        signInViewModel.signInLauncher = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        // A null token is ignored; only a real token completes the sign-in in the comments view
        // model.
        signInViewModel.tokenListener = { token -> if (token != null) commentsViewModel.onSignInSuccess(token) }
        commentsViewModel.setOnSignInRequested { signInViewModel.onSignIn() }
        DebugLog.logTagged(TAG, "onCreate: $landscapeItem")
        setOptionsMenuEnabled(true)

        // The editor's launch requests open ValdeRoActivity; a null request throws.
        landscapeEditor.activityTransitionSignal.addListener(ListenerFactory.fromLambda<LaunchRequest?> { request -> openValdeRo(checkNotNull(request)) })
        // Any reported id marks the card as edited. A different id finishes the activity with code
        // 12. The same id rebuilds the item from the refreshed info and updates the preview, but
        // only if the header has been bound.
        landscapeEditor.landscapeIdSignal.addListener(
            ListenerFactory.fromLambda<String?> { uri ->
                edited = true
                if (landscapeItem.landscapeId != uri) {
                    finishWithCode(12)
                } else {
                    checkNotNull(uri)
                    val helper = PhotoLandscapeHelper(activity)
                    val info = checkNotNull(LandscapeInfoCollection.get(uri))
                    // The rebuilt item always gets category "author", so the menu keeps showing
                    // the author actions.
                    landscapeItem = PhotoLandscapeRepository.companion.createItem("author", info, helper)
                    if (headerView != null) {
                        if (isPortrait()) {
                            // Portrait layouts show the CardFragment; the other layout shows the
                            // thumbnail, matching observeCardViewModel.
                            cardFragment.reload()
                        } else {
                            bindThumbnail()
                        }
                    }
                }
            }
        )
    }

    /**
     * No menu on leanback devices. Share is always shown, Edit and Properties only for "author"
     * items, and Delete for "author" or "recent", which are the two categories performDelete
     * handles.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceProfile.isLeanback) {
            return
        }
        inflater.inflate(R.menu.landscape_card_menu, menu)
        val authorLandscape = "author" == landscapeItem.category
        val isRecent = "recent" == landscapeItem.category
        menu.findItem(R.id.action_edit).also {
            it.title = LocaleStrings.get("Edit")
            it.isVisible = authorLandscape
        }
        menu.findItem(R.id.action_share).also {
            it.title = LocaleStrings.get("Share")
            it.isVisible = true
        }
        menu.findItem(R.id.action_delete).also {
            it.title = LocaleStrings.get("Delete")
            it.isVisible = isRecent || authorLandscape
        }
        menu.findItem(R.id.action_props).also {
            it.title = LocaleStrings.get("Properties")
            it.isVisible = authorLandscape
        }
        // Requires toolbar to have been assigned by setupToolbar first.
        tintToolbarChildren()
    }

    /**
     * Listeners on the manifest task are removed before it is cancelled, so its finish callbacks
     * no longer reach this fragment. The thumbnail loader is disposed for the same reason.
     */
    override fun onDestroyView() {
        alertDialog?.dismiss()
        alertDialog = null
        bindingController.reset()
        shareController.clearCallbacks()
        manifestLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            manifestLoadTask = null
        }
        landscapeThumbnail?.let {
            it.dispose()
            landscapeThumbnail = null
        }
        if (Flags.verboseLogEnabled) signInViewModel.cancelJob()
        super.onDestroyView()
    }

    /**
     * When hidden, restores the saved status bar color on API 21+ and sets the requested
     * orientation back to unspecified. When shown again in portrait, turns the bar black again.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = checkNotNull(activity)
        val isPortrait = isPortrait()
        if (hidden) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.window.statusBarColor = statusBarColor
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            activity.window.statusBarColor = blackColor
        }
    }

    /**
     * The four menu actions consume the event; anything else goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> confirmDelete()
            R.id.action_edit -> onEditClick()
            R.id.action_props -> onPropsClick()
            R.id.action_share -> onShareClick()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Refreshes the open button label on every start, since the free or premium state is read anew
     * each time. Before the header is bound it does nothing.
     */
    override fun onStart() {
        updateOpenButton()
        super.onStart()
    }

    private fun onPropsClick() {
        DebugLog.logTagged(TAG, "onPropsClick")
        landscapeEditor.onLandscapeSelected(landscapeItem)
    }

    /**
     * Local and content-URI landscapes are shared at once as a stream. Others need the card bitmap
     * and the manifest first, and only the first matching branch below runs. If nothing is
     * missing, sharing starts immediately; otherwise the progress view shows until a loading
     * callback continues.
     */
    private fun onShareClick() {
        DebugLog.logTagged(TAG, "onShareClick")
        check(!sharePending)
        if (sharePending) {
            return
        }
        val activity = checkNotNull(activity)
        val mine = LandscapeInfo.isContentUrl(landscapeItem.landscapeId) || LandscapeInfo.isLocal(landscapeItem.landscapeId)
        if (mine) {
            val intent = LandscapeShare.createShareIntent(LandscapeShare.createStreamBundle(activity, landscapeInfo))
            startActivityForResult(intent, 11)
            return
        }
        DebugLog.logTagged(
            TAG,
            "onShareClick: isLoading=${cardViewModel.loading.value as Boolean} isLoaded=${cardViewModel.loadingResult.value as LoadingResult?}"
        )
        when {
            // The cast throws if the loading value is null. While a load is running, only the
            // pending flag is set; the manifest is checked later in onCardLoadingFinished.
            cardViewModel.loading.value as Boolean -> sharePending = true
            (cardViewModel.loadingResult.value as LoadingResult?)?.bitmap == null -> {
                sharePending = true
                cardViewModel.load(landscapeItem)
            }
            !checkNotNull(landscapeItem.landscapeInfo).hasManifest() -> {
                sharePending = true
                loadManifestAndShare()
            }
        }
        if (sharePending) {
            progressView.setVisibleOrGone(true)
        } else {
            startShare()
        }
    }

    /**
     * Pressing "No" does nothing; "Yes" deletes.
     */
    private fun confirmDelete() {
        DebugLog.logTagged(TAG, "onDeleteClick")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            LocaleStrings.format("Delete landscape \"{0}\"?", landscapeItem.title)
        )
            .setPositiveButton(LocaleStrings.get("Yes")) { _, _ -> performDelete() }
            .setNegativeButton(LocaleStrings.get("No")) { _, _ -> }
        builder.create().show()
    }

    /**
     * Shows a non-cancelable progress view. The repository callback hands success to
     * onDeleteFinished, which hides it. Any category other than "recent" or "author" throws
     * IllegalStateException.
     */
    private fun performDelete() {
        showLoading()
        when (landscapeItem.category) {
            "recent" -> {
                ImportedLandscapeRepository.deleteLandscapeAsync(landscapeItem) {
                    onDeleteFinished(it)
                }
            }
            "author" -> {
                AuthorLandscapeRepository.deleteLandscapeAsync(landscapeItem) {
                    onDeleteFinished(it)
                }
            }
            else -> error("Not implemented")
        }
    }

    private fun onEditClick() {
        DebugLog.logTagged(TAG, "onEditClick")
        landscapeEditor.onEditLandscape(landscapeItem)
    }

    /**
     * Runs on every header bind, including rebinds after rotation, so it reapplies all header
     * state. Observing LiveData again with the same observer and owner is ignored, and
     * observeCardViewModel removes its listeners before adding them.
     */
    private fun onHeaderViewBound(view: View) {
        DebugLog.logTagged(TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        // Invisible rather than gone, so the space stays reserved when the landscape has no
        // comments.
        newCommentEditContainer.setVisibleOrInVisible(landscapeItem.hasComments())
        setupToolbar()
        observeCardViewModel(view)
        updateTitle()
        updateOpenButton()
        logoutButton.text = LocaleStrings.get("Logout")
        logoutButton.setOnClickListener {
            commentsViewModel.signOut()
        }
        loginButton.text = LocaleStrings.get("Login")
        loginButton.setOnClickListener {
            signInViewModel.onSignIn()
        }
        // Both buttons stay hidden until buttonVisibilityObserver receives the signed-in state and
        // shows exactly one of them.
        loginButton.setVisibleOrGone(false)
        logoutButton.setVisibleOrGone(false)
        // After layout, scrolls so the comment editor sits at the top of the list. It positions
        // the header at 0 with a negative offset equal to the editor's top, so a top of 600 px
        // scrolls the header up by 600 px.
        if (shouldScrollToComments) {
            newCommentEditContainer.performAfterLayoutFinishes {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, -newCommentEditContainer.top)
            }
        }
        // When the comments view model needs a name, a dialog asks for one. Cancel aborts the
        // pending sign-in; submit stores the name and finishes signing in.
        commentsViewModel.setOnNameRequested { initialValue ->
            val dialog = RenameLocationDialog(checkNotNull(activity))
            dialog.cancelCallback = { commentsViewModel.onCancelSignIn() }
            dialog.submitCallback = { name -> commentsViewModel.updateNameAndFinishSignIn(name) }
            dialog.createDialog(
                LocaleStrings.get("Enter your name"),
                LocaleStrings.get("Name"), initialValue, 16
            ).show()
        }
        // signedIn is tied to the view lifecycle, while sending and commentItems are tied to the
        // fragment and stay attached until the fragment itself is destroyed.
        commentsViewModel.signedIn.observe(viewLifecycleOwner, buttonVisibilityObserver)
        commentsViewModel.sending.observe(this, showObserver)
        commentsViewModel.setOnItemSelected(ReplyItemHandler(this))
        commentsViewModel.commentItems.observe(this, commentsObserver)

        // Logout is disabled while a sign-in operation is loading.
        signInViewModel.loadingListener = { loading -> logoutButton.isEnabled = !loading }

        bindingProperty = view.findViewById(R.id.landscape_binding)
        // The binding property and controller are configured only for geo locations; otherwise the
        // property keeps its layout state.
        if (isGeoLocation) {
            setupBindingProperty()
            initBindingController()
        }
        addServerInfoFragment(view)
        if (landscapeItem.hasComments()) {
            // The inline comment editor is bound only when the landscape has comments, matching
            // the visibility set above.
            commentEditFragment.bindView(newCommentEditContainer)
        }
        observeCommentsIfNeeded()
    }

    /**
     * Title, mode and description flag are all set before update() is called.
     */
    private fun initBindingController() {
        bindingController.useDescription = isGeoLocation
        bindingController.title = locationName
        bindingController.setMode(bindingType)
        bindingController.update()
    }

    private fun setupBindingProperty() {
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(margin)
        bindingProperty.setTitle(LocaleStrings.get("Where to show the landscape?"))
        // A tap asks the controller to prepare a new choice. Choice data reaches showBindingDialog
        // through dataState.
        bindingProperty.setOnClickListener { bindingController.prepareNew() }
    }

    /**
     * Tablets and leanback devices count as portrait whatever their orientation, so they always
     * get the CardFragment layout, the black status bar and the unwidened button.
     */
    private fun isPortrait(): Boolean {
        return DeviceProfile.isTablet || DeviceProfile.isLeanback || resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    private fun observeCommentsIfNeeded() {
        if (landscapeItem.hasComments()) {
            observeComments()
        }
    }

    private fun observeComments() {
        // The inline editor container follows the reply fragment's visibility.
        replyFragment.onVisibilityChanged = { visible -> newCommentEditContainer.setVisibleOrInVisible(visible) }
        commentsFragment.bindAdapter(commentsAdapter)
    }

    /**
     * Only remote or native landscapes get a server info section. The child is inflated with the
     * fragment root as parent for layout params but not attached, then added to the header's own
     * container.
     */
    private fun addServerInfoFragment(view: View) {
        val landscapeId = landscapeItem.landscapeId
        if (!LandscapeInfo.isRemote(landscapeId) && !LandscapeInfo.isNative(landscapeId)) {
            return
        }
        val inflater = view.inflater
        val child = inflater.inflate(R.layout.landscape_card_server_info_fragment, this.view as ViewGroup, false) as ViewGroup
        (view.findViewById<View>(R.id.server_info_fragment) as ViewGroup).addView(child)
        serverInfoFragment.bindView(child)
    }

    /**
     * Returns early when the header has no thumbnail view. The previous loader is disposed first,
     * so only one load feeds the view. The author text width is thumbnailSize minus two margins,
     * for example 450 - 2 × 16 = 418 px.
     */
    private fun bindThumbnail() {
        val thumbnailView = thumbnailView ?: return
        landscapeThumbnail?.dispose()
        val authorView = authorView
        authorView?.let {
            it.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        }
        val layoutParams = thumbnailView.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        thumbnailView.layoutParams = layoutParams
        val imageListener = ListenerFactory.fromLambda(BitmapLoadCallback(thumbnailView))
        val activity = checkNotNull(activity)
        val loader = ThumbnailLoader(activity)
        loader.setSize(PointF2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        loader.onLoaded.addListener(imageListener)
        loader.load(landscapeItem)

        landscapeThumbnail = loader
        // Tapping the thumbnail does the same as the open button.
        thumbnailContainer.setOnClickListener { onMainAction() }
    }

    private val thumbnailView: ImageView?
        get() = thumbnailContainer.findViewById(R.id.thumbnail)
    /**
     * Throws until the header has been bound; thumbnailView is null if the container has no
     * thumbnail child.
     */
    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))

    /**
     * Throws if a task already exists. The task is stored before it starts, so completion handlers
     * and loadManifestAndShare can see it.
     */
    private fun startManifestLoad(): LandscapeManifestLoadTask {
        check(manifestLoadTask == null) { "Manifest load task already created" }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(LandscapeInfoLoadCallback(task, this)))
        manifestLoadTask = task
        task.start()
        return task
    }

    /**
     * Reuses the running task if there is one. The one-shot listener clears sharePending and
     * either shares or shows an error; its check throws if the pending flag was cleared in the
     * meantime.
     */
    private fun loadManifestAndShare() {
        val task = manifestLoadTask ?: startManifestLoad()
        task.onFinishSignal.addOnceListener(
            ListenerFactory.fromLambda { _: Event? ->
                check(sharePending)
                sharePending = false
                if (task.isSuccess) {
                    startShare()
                } else {
                    showError()
                }
            }
        )
    }

    /**
     * Returns RESULT_OK with the landscape id as the intent data URI, plus KEY_EDITED when an edit
     * happened.
     */
    private fun finishWithCurrentItem() {
        val bundle = Bundle()
        if (edited) {
            bundle.putBoolean(KEY_EDITED, true)
        }
        finishWithCode(Activity.RESULT_OK, bundle, Uri.parse(landscapeItem.landscapeId))
    }

    /**
     * Cast of a missing fragment throws, so this is valid only after addCardFragment has run,
     * which happens only in the portrait layout.
     */
    private val cardFragment: CardFragment
        get() {
            return childFragmentManager.findFragmentByTag("CardFragment") as CardFragment
        }

    /**
     * Any earlier CardFragment is removed by tag, so rebinding does not stack copies. The new one
     * is bound to a freshly inflated layout, tapping the header runs the main action, and the
     * loading observers are registered.
     */
    private fun addCardFragment(container: ViewGroup) {
        val fm = childFragmentManager
        FragmentKt.removeFragmentWithTag(fm, "CardFragment")
        val fragment = CardFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(fragment, "CardFragment").commitNow()
        val view = container.inflater.inflate(R.layout.card_fragment_layout, container, false)
        val cardContainer = container.findViewById<ViewGroup>(R.id.card_fragment)
        cardContainer.addView(view)
        container.setOnClickListener { onMainAction() }
        fragment.bindViews(view)
        cardViewModel.loading.addListener(loadingObserver)
        cardViewModel.loadingResult.addListener(cardObserver)
    }

    /**
     * Removes the card observers first because the header can bind many times, and the observer
     * fields are the same instances each time. Any thumbnail loader is disposed before the layout
     * picks card or thumbnail.
     */
    private fun observeCardViewModel(view: View) {
        cardViewModel.loading.removeListener(loadingObserver)
        cardViewModel.loadingResult.removeListener(cardObserver)
        landscapeThumbnail?.dispose()
        if (isPortrait()) {
            addCardFragment(view as ViewGroup)
        } else {
            bindThumbnail()
        }
    }

    /**
     * Loading changes only move the progress view while a share is waiting.
     */
    private fun onCardLoading(loading: Boolean) {
        DebugLog.logTagged(TAG, "onCardLoading: loading=$loading isSharePending=$sharePending")
        if (sharePending) {
            progressView.setVisibleOrGone(loading)
        } else {
            sharePending = false
        }
    }

    /**
     * If a share is waiting: with a bitmap and a manifest it shares; with a bitmap but no manifest
     * it starts the manifest load and returns, leaving sharePending set for that callback; without
     * a bitmap it shows an error. Every other path clears the flag.
     */
    private fun onCardLoadingFinished(loaded: Boolean) {
        DebugLog.logTagged(TAG, "onCardLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        if (sharePending) {
            when {
                loaded -> when {
                    !checkNotNull(landscapeItem.landscapeInfo).hasManifest() -> {
                        loadManifestAndShare()
                        return
                    }
                    else -> startShare()
                }
                else -> showError()
            }
        }
        sharePending = false
    }

    /**
     * Clears the pending flag and reassigns the share controller's callbacks on every call.
     * onDestroyView clears them. The chooser opens with request code 11, the same as the direct
     * stream share.
     */
    private fun startShare() {
        DebugLog.logTagged(TAG, "startShare")
        sharePending = false
        shareController.onError = { message ->
            showError(message)
        }
        shareController.onProgress = { showProgress ->
            progressView.setVisibleOrGone(showProgress)
        }
        shareController.onStartActivity = { intent ->
            startActivityForResult(intent, 11)
        }
        shareController.share(landscapeItem)
    }

    /**
     * A shown title falls back to an empty string when it is null. Hidden titles get "Random
     * landscape" for the "random" category and "Landscape" for everything else.
     */
    private fun updateTitle() {
        val text: String = if (landscapeItem.showTitle) {
            landscapeItem.title ?: ""
        } else if (landscapeItem.category == "random") {
            LocaleStrings.get("Random landscape")
        } else {
            LocaleStrings.get("Landscape")
        }
        setTitle(text)
    }

    /**
     * Does nothing before the header is bound or when it has no button. Free users looking at a
     * premium item see the unlock label with a key icon; everyone else sees "Open". onMainAction
     * repeats the same test when the button is clicked.
     */
    private fun updateOpenButton() {
        val headerView = headerView ?: return
        val button = headerView.findViewById<MaterialButton>(R.id.button) ?: return
        val host = HostManager.getInstance()
        if (host.model.infoRegistry.isFree()) {
            if (landscapeItem.premium) {
                button.text = LocaleStrings.get("Unlock landscape")
                val activity = checkNotNull(activity)
                button.icon = ContextCompat.getDrawable(activity, R.drawable.ic_key_24dp_v)
            } else {
                button.icon = null
                button.text = LocaleStrings.get("Open")
            }
        } else {
            button.icon = null
            button.text = LocaleStrings.get("Open")
        }
        button.setOnClickListener(openClickListener)
        if (!isPortrait()) {
            val lp = button.layoutParams
            // Outside the portrait layout the button is twice the thumbnail edge, for example 450
            // becomes 900 px.
            lp.width = thumbnailSize * 2
            button.layoutParams = lp
        }
    }

    /**
     * Makes the header's toolbar the activity's action bar on each bind, with navigation going to
     * back handling. In portrait it gets a transparent background, and on API 21+ the current
     * status bar color is saved before the bar is set to black.
     */
    private fun setupToolbar() {
        val headerView = headerView ?: return
        val activity = checkNotNull(activity) as AppCompatActivity
        toolbar = headerView.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackPressClickListener(activity))
        val isPortrait = isPortrait()
        if (isPortrait) {
            val color = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }
        if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            statusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = blackColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Gives every direct child of the toolbar a transparent background.
     */
    private fun tintToolbarChildren() {
        val activity = checkNotNull(activity)
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            val color = ContextCompat.getColor(activity, R.color.transparent)
            view.setBackgroundColor(color)
        }
    }

    // Binding events
    private val bindingStateListener = object : EventListener<CategoryInfo?> {
        // A null info value throws.
        override fun onEvent(value: CategoryInfo?) {
            updateBindingProperty(checkNotNull(value))
        }
    }

    private val bindingDialogListener = object : EventListener<ChoiceDialogData?> {
        // A null dialog value throws.
        override fun onEvent(value: ChoiceDialogData?) {
            showBindingDialog(checkNotNull(value))
        }
    }

    /**
     * The property is visible only when the info says a binding is selected, and its summary shows
     * that title.
     */
    private fun updateBindingProperty(info: CategoryInfo) {
        bindingProperty.setVisibleOrGone(info.selected)
        bindingProperty.setSummary(info.title)
    }

    /**
     * Types 5 and 7 open ValdeRoActivity with different actions; any other type is ignored. The
     * type also serves as the request code, so the result returns to onActivityResult, where
     * landscapeEditor checks it first.
     */
    private fun openValdeRo(request: LaunchRequest) {
        val intent: Intent
        when (request.type) {
            5 -> {
                intent = Intent(activity, ValdeRoActivity::class.java)
                intent.action = "yo.valdero.activity.ACTION_OPEN_PROPERTIES"
            }
            7 -> {
                intent = Intent(activity, ValdeRoActivity::class.java)
                intent.action = "ACTION_OPEN_LANDSCAPE.yo.valdero.activity"
            }
            else -> return
        }
        intent.data = request.uri
        startActivityForResult(intent, request.type)
    }

    private fun onCommentsTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Returning true from the touch listener keeps the RecyclerView from handling that
            // touch.
            if (replyFragment.dismissIfVisible()) {
                return true
            }
        }
        return false
    }

    /**
     * Leanback devices go to the store listing; other devices go to the unlock screen.
     */
    private fun onUnlockClicked() {
        DebugLog.logTagged(TAG, "onUnlockClicked")
        if (DeviceProfile.isLeanback) {
            UnlockNavigator.openStoreListing(activity)
        } else {
            UnlockNavigator.openUnlockScreen(activity, 1)
        }
    }

    /**
     * The same non-cancelable progress view is used for deletion and for sending a comment
     * (through showObserver).
     */
    private fun showLoading() {
        val text = LocaleStrings.get("Please wait...")
        progressView.setText(text)
        progressView.setCancelable(false)
        progressView.setVisibleOrGone(true)
    }

    private fun hideProgress() {
        progressView.setVisibleOrGone(false)
    }

    /**
     * With no message, shows the generic "Error" text.
     */
    private fun showError(message: String? = null) {
        val text = message ?: LocaleStrings.get("Error")
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * index is a position in the comments adapter, so the list position is index + 1 after the
     * header. The offset puts the item's bottom just above the list bottom, for example 1600 - 300
     * - 48 = 1252 px from the top. Nothing scrolls if the item is not bound or does not fit
     * (offset ≤ 0).
     */
    internal fun scrollItemIntoView(index: Int) {
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        val commentItem = adapter.getItem(index) as CommentsAdapterItem
        DebugLog.logTagged(TAG, "scrollItemToTheBottom: scroll to item ${commentItem.id}")
        val holder = commentItem.viewHolder
        var offset = 0
        if (holder != null) {
            offset += recyclerView.height
            offset -= holder.itemView.height
            offset -= resources.getDimensionPixelSize(R.dimen.double_content_margin)
        }
        if (offset > 0) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(index + 1, offset)
        }
    }

    /**
     * An item with no bound view holder is scrolled to after the next layout through
     * ScrollToItemAction. Otherwise it scrolls now and calls onComplete synchronously.
     */
    internal fun scrollToComment(index: Int, onComplete: () -> Unit) {
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        val commentItem = adapter.getItem(index) as CommentsAdapterItem
        if (commentItem.viewHolder == null) {
            recyclerView.performAfterLayoutFinishes(ScrollToItemAction(this, index, onComplete))
        } else {
            scrollItemIntoView(index)
            onComplete()
        }
    }

    /**
     * With a dialog open, non-cancelable data dismisses and forgets it, while cancelable data
     * moves the check mark to selectedIndex. With no dialog, non-cancelable data is ignored and
     * cancelable data builds a new dialog.
     */
    private fun showBindingDialog(d: ChoiceDialogData) {
        val dialog = bindingDialog
        if (dialog != null && !d.cancelable) {
            dialog.dismiss()
            bindingDialog = null
            return
        } else if (dialog != null && d.cancelable) {
            val bindingItemsView = dialog.listView
            val adapter = bindingItemsView.adapter as CheckedPropertyAdapter
            adapter.selectItem(d.selectedIndex)
            return
        } else if (!d.cancelable) {
            return
        }
        val dialogFactory = LandscapeChooserDialog()
        dialogFactory.title = LocaleStrings.get("Where to show the landscape?")
        // The OK button appears only for multiple choice. OK confirms through the controller;
        // cancel forgets the dialog and refreshes the controller.
        dialogFactory.hasOkButton = d.multiChoice
        dialogFactory.selectedIndex = d.selectedIndex
        dialogFactory.items = checkNotNull(d.items)
        dialogFactory.okSignal.addOnceListener(ListenerFactory.fromLambda<Any?> { bindingController.confirm() })
        dialogFactory.cancelSignal.addOnceListener(ListenerFactory.fromLambda<Any?> {
            bindingDialog = null
            bindingController.refresh()
        })
        dialogFactory.itemSelectedSignal.addListener(ListenerFactory.fromLambda<Int?> { index -> bindingController.select(checkNotNull(index)) })
        val newDialog = dialogFactory.createDialog(checkNotNull(activity))

        newDialog.show()
        bindingDialog = newDialog
    }

    /**
     * Each time the header binds, onHeaderViewBound runs with the bound view.
     */
    private fun createHeaderAdapter(): HeaderAdapter {
        val callback = object : HeaderViewHolder.Callback {
            override fun onBind(view: View) {
                onHeaderViewBound(view)
            }
        }
        return HeaderAdapter(callback).apply {
            setHasStableIds(true)
        }
    }

    /**
     * These getters rely on the adapter order set in doCreateView; changing that order breaks
     * every cast here.
     */
    private val headerAdapter: HeaderAdapter
        get() {
            return concatAdapter.adapters[0] as HeaderAdapter
        }
    private val commentsAdapter: CommentsAdapter
        get() {
            return concatAdapter.adapters[1] as CommentsAdapter
        }
    private val footerAdapter: FooterAdapter
        get() {
            return concatAdapter.adapters[2] as FooterAdapter
        }
    private val placeholderAdapter: PlaceholderAdapter
        get() {
            return concatAdapter.adapters[3] as PlaceholderAdapter
        }
    /**
     * Looked up again on each access rather than cached.
     */
    private val progressView: ProgressView
        get() {
            return rootView.findViewById(R.id.main_progress)
        }
    internal val recyclerView: RecyclerView
        get() {
            return rootView.findViewById(R.id.recycler_view)
        }
    private val concatAdapter: ConcatAdapter
        get() {
            return checkNotNull(recyclerView.adapter) as ConcatAdapter
        }
    private val logoutButton: Button
        get() {
            return checkNotNull(headerView?.findViewById<Button>(R.id.logout))
        }
    private val loginButton: Button
        get() {
            return checkNotNull(headerView?.findViewById<Button>(R.id.login))
        }
    private val bottomRightIcon: View?
        get() {
            return headerView?.findViewById(R.id.bottom_right_icon)
        }
    /**
     * Each access sets the author text to bold above API 19.
     */
    private val authorView: TextView?
        get() {
            val view = headerView?.findViewById<TextView>(R.id.author) ?: return null
            if (Build.VERSION.SDK_INT > 19) {
                view.setTypeface(Typeface.DEFAULT_BOLD)
            }
            return view
        }
    private val serverInfoFragment: ServerInfoFragment
        get() {
            return childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
        }
    private val commentEditFragment: CommentEditFragment
        get() {
            return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment
        }
    internal val replyFragment: ReplyFragment
        get() {
            return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
        }
    private val commentsFragment: CommentsFragment
        get() {
            return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
        }
    private val newCommentEditContainer: View
        get() {
            return checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))
        }
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(landscapeItem.landscapeInfo)

    private val commentHex: String?
        get() = arguments?.getString(KEY_COMMENT_HEX)

    /**
     * A missing key reads as false; this throws only when there is no arguments bundle.
     */
    private val shouldScrollToComments: Boolean
        get() = checkNotNull(arguments?.getBoolean(KEY_SCROLL_TO_COMMENTS))

    private val openClickListener = View.OnClickListener { onMainAction() }
    /**
     * The first comment list to arrive removes all placeholder rows, whatever it contains.
     */
    private val commentsObserver = Observer<List<CommentItem>> { placeholderAdapter.setItemCount(0) }
    private val showObserver = Observer<Boolean> { show ->
        if (show) {
            showLoading()
        } else {
            hideProgress()
        }
    }
    /**
     * Signed in shows logout and hides login, and the reverse when signed out.
     */
    private val buttonVisibilityObserver = Observer<Boolean> { isVisible ->
        logoutButton.setVisibleOrGone(isVisible)
        loginButton.setVisibleOrGone(!isVisible)
    }
    private val loadingObserver: EventListener<Boolean?> = ListenerFactory.fromLambda { loading: Boolean? -> onCardLoading(checkNotNull(loading)) }
    /**
     * A null result or a result with no bitmap counts as not loaded.
     */
    private val cardObserver: EventListener<LoadingResult?> =
        ListenerFactory.fromLambda { result: LoadingResult? -> onCardLoadingFinished(result?.bitmap != null) }

    /**
     * Free users on a premium item are sent to unlock; in every other case the current item is
     * returned to the caller.
     */
    private fun onMainAction() {
        val host = HostManager.getInstance()
        if (host.model.infoRegistry.isFree() && landscapeItem.premium) {
            onUnlockClicked()
            return
        }
        finishWithCurrentItem()
    }

    /**
     * A successful delete finishes with code 11; a failure only shows a toast and keeps the card
     * open.
     */
    private fun onDeleteFinished(success: Boolean) {
        hideProgress()
        if (success) {
            finishWithCode(11)
        } else {
            Toast.makeText(activity, LocaleStrings.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The result intent carries all of the original arguments, then the data extras (which win on
     * matching keys), plus the binding mode when this is a geo location whose binding changed. The
     * default data is a new Bundle on each call, so the mode never leaks into a later result.
     */
    private fun finishWithCode(code: Int, data: Bundle = Bundle(), uri: Uri? = null) {
        DebugLog.logTagged(TAG, "finishWithCode: code=$code")
        if (isGeoLocation) {
            val bindingController = bindingController
            if (bindingController.changed) {
                data.putInt(KEY_BINDING_PROP_ITEM, bindingController.getMode())
            }
        }
        val activity = checkNotNull(activity)
        val result = Intent().apply {
            putExtras(checkNotNull(arguments))
            putExtras(data)
            if (uri != null) {
                setData(uri)
            }
        }
        activity.setResult(code, result)
        activity.finish()
    }

    companion object {
        private const val TAG = "LandscapeCardFragment"
        private const val KEY_LANDSCAPE_ITEM = "item"
        private const val KEY_EDITED = "edited"
        private const val KEY_LOCATION_TITLE = "locationName"
        private const val KEY_BINDING_TYPE = "bindingType"
        private const val KEY_GEO_LOCATION_FLAG = "isGeoLocation"
        private const val KEY_BINDING_PROP_ITEM = "bindingPropItem"
        private const val KEY_COMMENT_HEX = "commentHex"
        private const val KEY_SCROLL_TO_COMMENTS = "scrollToComments"

        /**
         * The keys match the lazy readers above. bindingType defaults to 1, scrollToComments to
         * false and commentHex to null. KEY_EDITED and KEY_BINDING_PROP_ITEM appear only in
         * results, never in arguments.
         */
        fun createArguments(
            locationName: String,
            isGeoLocation: Boolean,
            landscapeItem: Parcelable,
            scrollToComments: Boolean = false,
            bindingType: Int = 1,
            commentHex: String? = null
        ): Bundle {
            val bundle = Bundle()
            bundle.putString(KEY_LOCATION_TITLE, locationName)
            bundle.putBoolean(KEY_GEO_LOCATION_FLAG, isGeoLocation)
            bundle.putInt(KEY_BINDING_TYPE, bindingType)
            bundle.putParcelable(KEY_LANDSCAPE_ITEM, landscapeItem)
            bundle.putString(KEY_COMMENT_HEX, commentHex)
            bundle.putBoolean(KEY_SCROLL_TO_COMMENTS, scrollToComments)
            return bundle
        }
    }
}
