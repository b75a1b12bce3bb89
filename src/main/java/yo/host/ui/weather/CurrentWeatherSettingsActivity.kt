/*
 * Shows current-weather providers and stations for the loaded location and saves the provider the
 * user picks. doCreate loads the location into a WeatherSettingsController and builds a
 * WeatherListAdapter whose row callbacks go to a ForecastWeatherListController; that controller
 * loads the stations and owns the provider loader and the station repository. On back, if the
 * provider changed but no station was picked, either an exit dialog about Rallelix or a save step
 * runs, and the save step may show a confirmation dialog. Those dialog callbacks close the screen.
 * onStart refreshes every row when the unlock flag differs from the one last recorded.
 */
package yo.host.ui.weather

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.DebugLog
import app.host.BaseActivity
import app.host.BaseFragment
import app.weather.current.WeatherServices
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.HostManager

class CurrentWeatherSettingsActivity : BaseActivity<BaseFragment>(HostManager.getInstance().loadCallback) {

    private var presenter: ForecastWeatherListController? = null
    private var weatherSettings: WeatherSettingsController? = null
    /**
     * Unlock flag recorded in doCreate and again in onStart; isSettingsChanged compares the live
     * flag against it.
     */
    private var initialState = false

    /**
     * The cast only works after doCreate has set the adapter.
     */
    private val providerAdapter: WeatherListAdapter
        get() = listView.adapter as WeatherListAdapter

    private val isStationSettingsAllowed: Boolean
        get() = intent.getBooleanExtra("allow_station_settings", true)

    private val listView: RecyclerView
        get() = findViewById(R.id.list)

    /**
     * Set to true only by the first exit-dialog callback; saveProviderChoice then also clears the
     * stored forecast provider.
     */
    private var stationChanged = false
    private val currentProviderId: String?
        get() {
            val providerId = presenter?.loader?.selectedProviderId ?: return null
            // An empty id is mapped to null, so callers see a single "nothing selected" value.
            return if (providerId == "") null else providerId
        }

    private fun applyProviderItem(item: ForecastItem) {
        // Throws IllegalStateException for any other item type. After the loader takes the
        // provider, the station selection is cleared and the station rows are rechecked against
        // the new provider.
        check(item is ProviderItem)
        presenter?.loader?.onProviderSelected(item)
        presenter?.repository?.clearSelection()
        providerAdapter.validateCurrentStations()
    }

    private val providerTitle: String?
        get() {
            // With no current selection, the default current provider's name is shown.
            val providerId = currentProviderId ?: WeatherServices.getDefaultProviderId("current")
            return WeatherServices.getProviderName(providerId)
        }

    private fun scrollToStation(item: ProviderWeatherItem) {
        val position = providerAdapter.indexOfItem(item)
        // A negative index means the item is not in the adapter, so nothing scrolls.
        if (position < 0) return
        (listView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    /**
     * Read by isRallelixSwitchNeeded; the third exit-dialog callback sets it back to true.
     */
    private var forecastEnabled = true

    // Rallelix was picked for current weather while the forecast uses another provider
    private val isRallelixSwitchNeeded: Boolean
        get() {
            val currentProvider = currentProviderId ?: return false
            // Example: current "rallelix-nowcasting" with forecast "other" gives true, but the
            // same current provider with forecast "rallelix" gives false.
            return forecastEnabled && (currentProvider == "rallelix" || currentProvider == "rallelix-nowcasting") &&
                    "rallelix" != WeatherServices.getSelectedProviderId("forecast")
        }

    private fun showProviderConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        val title = providerTitle
        builder.setMessage(rs.lib.mp.locale.LocaleStrings.format(
            "Do you want to use \"{0}\" for \"{1}\"?",
            title,
            weatherSettings?.location?.nameOrServerName
        ))

        // Both buttons save and then close the screen; Yes clears the stored provider ids first,
        // while No keeps them.
        builder.setPositiveButton(rs.lib.mp.locale.LocaleStrings.get("Yes")) { dialog: DialogInterface?, which: Int ->
            saveProviderChoice(true)
            finish()
        }
        builder.setNegativeButton(rs.lib.mp.locale.LocaleStrings.get("No")) { dialog: DialogInterface?, which: Int ->
            saveProviderChoice(false)
            finish()
        }
        builder.create().show()
    }

    private fun showExitDialog() {
        // In the first two callbacks the screen closes only when confirmStationSelection saves at
        // once; otherwise the confirmation dialog closes it later.
        ConfirmDialogs.show(this@CurrentWeatherSettingsActivity,
            {
                stationChanged = true
                weatherSettings?.selectGlobalProvider("rallelix", "forecast")

                if (confirmStationSelection()) {
                    finish()
                }
            },
            {
                if (confirmStationSelection()) {
                    finish()
                }
            },
            {
                forecastEnabled = true
            })
    }

    private fun saveProviderChoice(clear: Boolean) {
        // The id is read before any clearing, so the chosen provider is still saved after the
        // stored ids are removed.
        val providerId = currentProviderId
        if (clear) {
            weatherSettings?.clearProvider("current")
            // The forecast provider is cleared too only after the exit dialog switched it to
            // Rallelix in this session.
            if (stationChanged) {
                weatherSettings?.clearProvider("forecast")
            }
        }
        weatherSettings?.selectGlobalProvider(providerId, "current")
    }

    /**
     * Returns true when the choice was saved at once, and false when a dialog was shown and will
     * close the screen itself.
     */
    private fun confirmStationSelection(): Boolean {
        if (weatherSettings?.getProviderId("current") != null) {
            showProviderConfirmDialog()
            return false
        }
        saveProviderChoice(false)
        return true
    }

    private val isSettingsChanged: Boolean
        get() = initialState != HostManager.getInstance().model.infoRegistry.isUnlocked

    private val isOnlineRequired: Boolean
        get() = false

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.current_weather_settings_activity)
        initialState = HostManager.getInstance().model.infoRegistry.isUnlocked
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = rs.lib.mp.locale.LocaleStrings.get("Current weather")

        val settings = WeatherSettingsController()
        // The location must be loaded here because checkNotNull below throws if it is still null.
        settings.loadLocation()
        weatherSettings = settings
        listView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = WeatherListAdapter().apply {
            setOnItemSelected { position ->
                val item = getItem(position)
                // The item's own position field, not the adapter index, sets the action: 0 applies
                // a provider and 1 selects a location; other values are ignored.
                if (item.position == 0) {
                    applyProviderItem(item)
                } else if (item.position == 1) {
                    presenter?.selectLocation(item)
                }
            }
            setOnStationClick { position ->
                val item = getItem(position)
                check(item is ProviderWeatherItem)
                presenter?.onItemClick(item)
            }
            setOnItemBound { item ->
                if (item is ProviderWeatherItem) {
                    // Weather is requested for each station row as it is bound.
                    presenter?.repository?.requestWeather(item)
                }
            }
            setOnRetryClick {
                // The error row (type 4) goes before the stations are requested again.
                this.removeByType(4)
                presenter?.repository?.loadStations()
            }
        }
        listView.adapter = adapter
        val providerId = WeatherServices.getSelectedProviderId("current") ?: ""
        val location = checkNotNull(settings.location)
        // When the location has its own current provider id, null is passed to the loader instead
        // of the global selection.
        val currentProviderId = if (location.getProviderIdFor("current") != null) null else providerId

        val presenter = ForecastWeatherListController(this, location).apply {
            setView(adapter)
            setStationsProvider(settings)
            load(HostManager.getInstance().model.locationModel.getStationId(location.serverLandscapeIdRaw, "current"), currentProviderId)
            setOnSelected { station -> scrollToStation(station) }
            // Station listeners are set up only when the intent extra allows it; without the extra
            // the default is true.
            if (isStationSettingsAllowed) {
                setupListeners()
            }
        }
        this.presenter = presenter
    }


    override fun doDestroy() {
        presenter?.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are dropped before they reach the presenter or super.
        if (resultCode != Activity.RESULT_OK) return
        val controller = presenter
        if (controller != null) {
            // A true return means the presenter handled the result.
            if (controller.onActivityResult(requestCode, data)) return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back navigation is held back only when the provider selection changed and no station was
     * picked; then either the Rallelix exit dialog or the provider confirmation runs first, and the
     * screen closes from those callbacks instead.
     */
    override fun onBackPressed() {
        // Before doCreate has built the presenter (the host still loading), back just leaves.
        if (presenter == null) {
            super.onBackPressed()
            return
        }
        // Throws IllegalStateException if the presenter has no loader.
        val providerChanged = presenter?.loader?.selectionChanged
            ?: error("Required value was null.")
        val repository = presenter?.repository
        // A station counts as picked only when the repository's selection changed and a station id
        // is set.
        val stationSelected = repository?.isSelectionChanged == true && repository.selectedStationId != null
        DebugLog.logTagged("CurrentWeatherSettingsActivity", "onBackPressed: providerChanged=$providerChanged, stationSelected=$stationSelected")
        if (providerChanged && !stationSelected) {
            if (isRallelixSwitchNeeded) {
                showExitDialog()
                return
            } else if (!confirmStationSelection()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Nothing runs until isReady is true.
        if (!isReady) return
        isOnlineRequired
        // Example: locked at creation and unlocked now gives true, so all rows are refreshed and
        // the new flag is recorded so the next start compares against it.
        if (isSettingsChanged) {
            initialState = HostManager.getInstance().model.infoRegistry.isUnlocked
            providerAdapter.refreshAll()
        }
    }

    companion object {
    }
}
