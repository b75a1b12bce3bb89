/*
 * Shows and edits the properties of one location: a home section, landscape, season override,
 * location ID, weather subsection and a rename / set-as-home menu. The fragment is a thin view
 * over LocationPropertiesViewModel. onCreate obtains the view model, doCreateView subscribes to
 * its state values and one-shot events, and onViewCreated hands it the fragment arguments. User
 * input from switches, clicks, menu items, dialog choices and back presses goes to view-model
 * methods. The view model answers through listeners that redraw sections, open dialogs or
 * activities, request permissions or finish with a result; activity and permission results are
 * routed back to it.
 */
package yo.host.ui.location.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.core.DebugLog
import k.a.o.view.setVisibleOrGone
import util.MemoryInfo
import app.host.BaseFragment
import rs.lib.mp.Flags
import rs.lib.mp.locale.LocaleStrings
import yo.app.PermissionUiController
import yo.app.R
import yo.host.rename.RenameLocationDialog
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.state.model.LaunchRequest
import yo.host.ui.landscape.state.model.PermissionRequest
import yo.host.ui.landscape.permission.ActivityPermissionChecker
import yo.host.ui.weather.WeatherPropertiesFragment
import yo.lib.android.view.YoSwitch
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.season.SeasonMap
import java.util.Locale

class LocationPropertiesFragment : BaseFragment() {
    init {
        this.setLogTag("LocationPropertiesFragment")
    }

    /**
     * Keeps the callbacks for permission requests started through this fragment, so
     * onRequestPermissionsResult can tell its own request codes from others.
     */
    private val permissionUiController = PermissionUiController(this)
    /**
     * Kept so onStop can dismiss an open rename dialog; the dialog's dismiss callback sets it back
     * to null.
     */
    private var renameDialog: AlertDialog? = null
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Looked up on every access rather than cached, so it reflects the current rootView; it is
     * only valid after doCreateView has set rootView.
     */
    private val overrideSeason: SwitchCompat
        get() = rootView.findViewById<SwitchCompat>(R.id.override_season)

    /**
     * RC_LOCATION_SETTINGS opens the system settings screen. RC_LANDSCAPE_ORGANIZER opens the
     * landscape organizer, whose request must carry extras. Any other type is ignored.
     */
    private fun onActivityOpen(request: LaunchRequest) {
        when (request.type) {
            LocationPropertiesViewModel.RC_LOCATION_SETTINGS -> {
                MemoryInfo.openSettings(activity)
            }
            LocationPropertiesViewModel.RC_LANDSCAPE_ORGANIZER -> {
                openLandscapeOrganizer(checkNotNull(request.extras))
            }
        }
    }

    private fun onPermissionRequested(request: PermissionRequest) {
        permissionUiController.requestPermissionsWithCallback(request.requestCode, request.permissions, request.host)
    }

    /**
     * Packs the view model's final result into three extras and finishes the host with RESULT_OK,
     * so the caller learns which location was shown and whether it was made home or renamed.
     */
    private fun onResult(result: LocationPropertiesResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", result.locationId)
        intent.putExtra("exta_location_changed", result.homeLocationChanged)
        intent.putExtra("extra_location_renamed", result.locationRenamed)
        DebugLog.logTagged(logTag, "onResult: $result")
        this.finishWithResult(Activity.RESULT_OK, intent)
    }

    private fun openLandscapeOrganizer(bundle: Bundle) {
        // checkNotNull throws IllegalStateException if the fragment is no longer attached to an
        // activity.
        val activity = checkNotNull(activity)
        val intent = Intent()
        intent.setClass(activity, LandscapeOrganizerActivity::class.java)
        intent.putExtras(bundle)
        // The request code matches the launch type. The result comes back through onActivityResult
        // to the view model.
        startActivityForResult(intent, LocationPropertiesViewModel.RC_LANDSCAPE_ORGANIZER)
    }

    /**
     * Enables or greys out the season title and name together, keeping them in step with the
     * override switch.
     */
    private fun setOverrideSeasonEnabled(enabled: Boolean) {
        this.rootView.findViewById<View>(R.id.title_season_override).isEnabled = enabled
        rootView.findViewById<View>(R.id.season_name).isEnabled = enabled
    }

    private fun showGeoLocationPermissionBlockedDialog() {
        val activity = activity
        val builder = AlertDialog.Builder(activity)
        // Two separately translated sentences are joined with a single space, so each can be
        // translated on its own.
        val message = (LocaleStrings.translate("Location access restricted for YoWindow.") + " " + LocaleStrings.translate(
            "Enable location access in YoWindow system settings."
        ))
        builder.setMessage(message)
        // Only a positive button is set; the user leaves the dialog without opening settings by
        // pressing back or touching outside it.
        builder.setPositiveButton(
            LocaleStrings.formatString("Open {0}", LocaleStrings.getOptionsLabel()),
            DialogInterface.OnClickListener { dialog, whichButton ->
                val intent = MemoryInfo.createAppSettingsIntent(this@LocationPropertiesFragment.activity)
                startActivity(intent)
            },
        )
        builder.create().show()
    }

    private fun showRenameDialog(currentName: String) {
        // The !! throws if the fragment is detached when the view model asks for the rename
        // dialog.
        val activity = activity!!
        val renameDialogBuilder = RenameLocationDialog(activity)
        renameDialogBuilder.dismissCallback = { renameDialog = null }
        // The entered name goes straight to the view model, which decides whether and how the
        // location is renamed.
        renameDialogBuilder.submitCallback = { newName -> viewModel.onRenameConfirmed(newName) }
        val dialog = renameDialogBuilder.createDialog(
            LocaleStrings.translate("Rename"),
            LocaleStrings.translate("Name"), currentName,
            InputType.TYPE_CLASS_TEXT
        )
        renameDialog = dialog
        // createDialog may return null; then nothing is shown and renameDialog stays null.
        dialog?.show()
    }

    private fun showSeasonChangeConfirmationDialog(seasonTitle: String) {
        val title = LocaleStrings.translate("Warning").uppercase(Locale.getDefault())
        val message = LocaleStrings.formatString("Do you really want to override the season for {0}?", seasonTitle)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        // Confirming only notifies the view model; the switch stays checked and later redraws come
        // from overrideSeasonState.
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, whichButton: Int) {
                viewModel.onSeasonOverrideConfirmed()
            }
        })
        builder.setNegativeButton(LocaleStrings.translate("Cancel"), LocationPropertiesFragmentShowSeasonChangeConfirmationDialogClosure2)
        // Runs on back press or outside touch; button clicks dismiss rather than cancel.
        // Unchecking the switch fires its listener, so the view model also gets
        // onOverrideSeasonChanged(false).
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                overrideSeason.isChecked = false
            }
        })
        builder.create().show()
    }

    private fun showSeasonSelectionDialog(checkedIndex: Int) {
        // Entry i shows the translated title of seasonIds[i], so seasonIds must have at least as
        // many entries as seasonTitles. A missing title is translated from a fallback rather than
        // throwing.
        val list = Array(SeasonMap.seasonTitles.size) { i ->
            val id = SeasonMap.seasonIds[i]
            LocaleStrings.translate(SeasonMap.seasonTitles[id] ?: "")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocaleStrings.translate("Override current season"))
        // checkedIndex preselects a row, and the tapped row's index goes back to the view model.
        // With checkedIndex 2 the third season starts selected; tapping the first row sends
        // onSeasonSelected(0).
        builder.setSingleChoiceItems(list, checkedIndex, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                dialog.dismiss()
                viewModel.onSeasonSelected(whichButton)
            }
        })
        // As in the confirmation dialog, cancelling without a choice unchecks the override switch,
        // which also notifies the view model through the switch listener.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                overrideSeason.isChecked = false
            }
        })
        builder.create().show()
    }

    private fun updateHomeSection() {
        // Throws if the home section state has not been set, so the view model must publish a
        // value before firing this listener.
        val state = checkNotNull(viewModel.homeSectionState.current)
        DebugLog.logTagged(logTag, "updateHomeSection: $state")
        val homePropertyRoot = rootView.findViewById<View>(R.id.home_properties)
        homePropertyRoot.setVisibleOrGone(state.isVisible)
        // When hidden, the old icon, name and switch are left as they were, because nothing is
        // redrawn.
        if (!state.isVisible) return
        val imageView = homePropertyRoot.findViewById<ImageView>(R.id.image_home)
        imageView.setImageResource(state.iconResId)
        val useCurrent = homePropertyRoot.findViewById<YoSwitch>(R.id.use_current)
        useCurrent.setText(LocaleStrings.translate("Use current location"))

        // Detaching the listener before setChecked keeps a programmatic update from calling
        // onUseCurrentLocationChange and echoing the view model's own value back to it.
        useCurrent.setOnCheckedChangeListener(null)
        useCurrent.setChecked(state.isUsingCurrentLocation)

        useCurrent.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.onUseCurrentLocationChange(isChecked)
        }

        val accName = homePropertyRoot.findViewById<TextView>(R.id.name_home)
        accName.setText(state.name)
    }

    private fun updateLandscapeName(seasonName: String) {
        val manifestDelegate = rootView.findViewById<TextView>(R.id.landscape_title)
        manifestDelegate.text = LocaleStrings.translate("Landscape")
        val landscapeNameView = rootView.findViewById<TextView>(R.id.landscape_name)
        landscapeNameView.text = seasonName
        // The click listener is set again on each name update; the new one replaces the old, so
        // only one is active.
        rootView.findViewById<View>(R.id.landscape_property).setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    private fun updateLocationIdSection(locationId: String?) {
        // A null ID hides the whole block and returns early; a non-null ID is shown after
        // LocationIds.stripIdPrefix.
        val isVisible = locationId != null
        val locationIdBlock = this.rootView.findViewById<View>(R.id.locationIdBlock)
        locationIdBlock.setVisibleOrGone(isVisible)
        if (!isVisible) return
        val label = rootView.findViewById<TextView>(R.id.locationIdLabel)
        label.text = LocaleStrings.translate("Location ID")
        val locationIdView = rootView.findViewById<TextView>(R.id.locationId)
        val id = LocationIds.stripIdPrefix(checkNotNull(locationId))
        locationIdView.text = id
        locationIdView.setVisibleOrGone(isVisible)
    }

    private fun updateSeasonSection(state: LandscapeSeasonState) {
        val seasonOverride = rootView.findViewById<View>(R.id.season_override)
        // Visibility depends only on Flags.extraFlag, not on the state, but the rest of the
        // section is still updated while it is hidden.
        seasonOverride.visibility = if (Flags.extraFlag) View.VISIBLE else View.GONE
        val titleView = rootView.findViewById<TextView>(R.id.title_season_override)
        titleView.text = LocaleStrings.translate("Override current season")
        titleView.setOnClickListener { viewModel.onOverrideSeasonClick() }
        val seasonNameView = rootView.findViewById<TextView>(R.id.season_name)
        seasonNameView.setOnClickListener { viewModel.onSeasonNameClick() }
        seasonNameView.text = state.seasonName
        val seasonOverrideView = overrideSeason
        // Same detach, set, reattach order as the home switch, so redrawing from state does not
        // call onOverrideSeasonChanged.
        seasonOverrideView.setOnCheckedChangeListener(null)
        seasonOverrideView.setChecked(state.isEnabled)
        seasonOverrideView.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.onOverrideSeasonChanged(isChecked)
        }
        // The title and season name are enabled only while the override is on, matching the
        // switch.
        setOverrideSeasonEnabled(state.isEnabled)
    }

    private fun updateWeatherFragment() {
        // The cast throws if the visibility value is null, so the view model must have set it
        // before this listener fires.
        val isVisible = viewModel.weatherPropertiesVisibility.current as Boolean
        val weatherCaption = rootView.findViewById<TextView>(R.id.weatherCaption)
        weatherCaption.setVisibleOrGone(isVisible)
        if (!isVisible) {
            // Removes any weather fragment already in the container, so hiding the section also
            // drops its child fragment.
            var fragment: Fragment? =  this.childFragmentManager.findFragmentById(R.id.weather_section)
            if (fragment != null) {
                childFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()
            }
            return
        }
        weatherCaption.setText(LocaleStrings.translate("Weather"))
        // A new instance replaces whatever is in the container each time the visibility value
        // fires as true, even if one is already shown. The commit runs asynchronously.
        val fragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
        fragment.setArguments(arguments)
        childFragmentManager.beginTransaction()
            .replace(R.id.weather_section, fragment)
            .commit()
    }

    /**
     * Returns true so the back press counts as handled here; what happens next is decided by
     * viewModel.onBackPressed.
     */
    override fun doBackPressed(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewRoot = inflater.inflate(R.layout.location_properties_layout, container, false)
        rootView = viewRoot as ViewGroup
        val activity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        // The toolbar's up arrow goes through doBackPressed, so it behaves the same as the system
        // back button.
        toolbar.setNavigationOnClickListener { _ -> doBackPressed() }
        val supportActionBar = activity.getSupportActionBar()
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }

        // observe view model state
        viewModel.title.addListener { value -> setTitle(value) }
        // The emitted value is ignored, and updateHomeSection reads homeSectionState.current
        // itself.
        viewModel.homeSectionState.addListener { value -> updateHomeSection() }
        // Event listeners skip null values, so a cleared event does not trigger a launch, dialog
        // or result.
        viewModel.onActivityOpen.addListener { value -> if (value != null) onActivityOpen(value) }
        viewModel.onShowToast.addListener(LocationPropertiesFragmentDoCreateViewClosure5(activity))
        viewModel.onPermissionRequested.addListener { value -> if (value != null) onPermissionRequested(value) }
        viewModel.onShowPermissionBlockedDialog.addListener { value -> showGeoLocationPermissionBlockedDialog() }
        viewModel.onResult.addListener { value -> if (value != null) onResult(value) }
        // Only invalidates the menu; onCreateOptionsMenu then reads menuState.current to rebuild
        // it.
        viewModel.menuState.addListener { value -> invalidateOptionsMenu() }
        viewModel.onShowRenamedDialogWithValue.addListener { value -> if (value != null) showRenameDialog(value) }
        viewModel.currentLandscapeName.addListener { value -> if (value != null) updateLandscapeName(value) }
        viewModel.overrideSeasonState.addListener { value -> if (value != null) updateSeasonSection(value)}

        viewModel.onShowSeasonListDialog.addListener { value ->
            if (value != null) {
                showSeasonSelectionDialog(value)
            }
        }
        viewModel.onShowSeasonOverrideConfirmationDialog.addListener { value ->
            if (value != null) {
                showSeasonChangeConfirmationDialog(value)
            }
        }

        viewModel.weatherPropertiesVisibility.addListener { value -> updateWeatherFragment() }
        viewModel.locationIdSectionValue.addListener { value -> updateLocationIdSection(value) }
        return viewRoot
    }

    /**
     * The view model gets the result first, including the landscape organizer's
     * RC_LANDSCAPE_ORGANIZER reply, before the base class sees it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is set here because doCreateView, onViewCreated and every callback read
        // the lateinit field, which throws if it is accessed before being set.
        val viewModel = ViewModelProviders.of(this).get(LocationPropertiesViewModel::class.java)
        this.viewModel = viewModel
        // Permission checks need an attached activity; checkNotNull throws if there is none.
        viewModel.setPermissionApi(ActivityPermissionChecker(checkNotNull(activity)))
        setOptionsMenuEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first keeps a rebuild after invalidateOptionsMenu from adding the menu items a
        // second time.
        menu.clear()
        // The cast throws if menuState has no value yet, so the view model must set it before the
        // menu is built.
        val state = viewModel.menuState.current as LocationPropertiesMenuState
        menuInflater.inflate(R.menu.location_properties_menu, menu)
        val rename = menu.findItem(R.id.action_rename)
        rename.setTitle(LocaleStrings.translate("Rename"))
        rename.setVisible(state.rename)
        val makeHome = menu.findItem(R.id.action_make_home)
        makeHome.setTitle(LocaleStrings.translate("Set as Home"))
        makeHome.setVisible(state.setAsHome)
    }

    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    /**
     * Handled items return true; any other item falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_make_home) {
            viewModel.onMakeHomeClick()
            return true
        } else if (item.itemId == R.id.action_rename) {
            viewModel.onRenameClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes registered through requestPermissionsWithCallback go to the
        // controller; all others go to the base implementation.
        if (permissionUiController.hasCallback(requestCode)) {
            permissionUiController.handlePermissionResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStop() {
        // Dismissing here keeps an open rename dialog from outliving the visible fragment.
        renameDialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val advancedSection = rootView.findViewById<View>(R.id.advanced_section)
        // The advanced section's visibility depends only on Flags.enabled.
        advancedSection.setVisibility(if (Flags.enabled) View.VISIBLE else View.GONE)
        val advancedCaption = rootView.findViewById<TextView>(R.id.advancedCaption)
        advancedCaption.setText(LocaleStrings.translate("Advanced"))
        val arguments = arguments
        // Without arguments the view model never gets onViewCreated, so nothing starts the loading
        // of location data.
        if (arguments != null) {
            viewModel.onViewCreated(arguments)
        }
    }
}
