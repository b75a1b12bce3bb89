/*
 * Lets the user pick the provider and station that supply current weather for one location, taken
 * from the "extra_location_id" extra or, without it, from loadLocation. doCreate builds a
 * WeatherSettingsController and a WeatherListAdapter, then a ForecastWeatherListController that
 * drives the adapter while the adapter's click, bind and retry callbacks call back into it. On
 * back press the activity compares the loader's provider change and the repository's station
 * selection. When neither changed it exits without saving. Otherwise it may first show a
 * confirmation dialog, and then saveAndFinish writes the current provider and returns RESULT_OK.
 * The back and save paths expect doCreate to have set controller, because they require its loader
 * and repository to be non-null.
 */
package yo.host.ui.weather

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.DebugLog
import app.host.BaseActivity
import app.host.BaseFragment
import rs.lib.mp.locale.LocaleStrings
import yo.app.R
import yo.host.HostManager

class CurrentWeatherLocationSettingsActivity : BaseActivity<BaseFragment>(HostManager.getInstance().loadCallback) {
    private var controller: ForecastWeatherListController? = null
    private var settings: WeatherSettingsController? = null

    private var initialState = false
    private var checkEnabled = true
    /**
     * Turns a missing controller, a missing loader and an empty id into null, so an empty string
     * never counts as a selected provider.
     */
    private val selectedProviderId: String?
        get() = controller?.loader?.selectedProviderId.orEmpty().ifEmpty { null }

    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.current_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        val locationId = intent.getStringExtra("extra_location_id")
        val settings = WeatherSettingsController()
        if (locationId == null) {
            settings.loadLocation()
        } else {
            settings.setLocationId(locationId)
        }
        this.settings = settings

        // settings.location is expected to be set by loadLocation or setLocationId; if it is null,
        // requireNotNull throws and creation stops.
        val location = requireNotNull(settings.location)
        setTitle("${LocaleStrings.translate("Current weather")} - ${location.nameOrServerName}")

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager

        val adapter = WeatherListAdapter()
        // An item at position 0 must be a ProviderItem and an item at position 1 must be a
        // ProviderWeatherItem; check throws when the type does not match the position.
        adapter.setOnItemSelected { index ->
            val item = adapter.getItem(index)
                    if (item.position == 0) {
                    check(item is ProviderItem)
                    onProviderSelected(item)
                    } else if (item.position == 1) {
                    check(item is ProviderWeatherItem)
                    controller?.selectLocation(item)
                    }
                    }
        adapter.onStationClick = { index ->
            val item = adapter.getItem(index)
                    check(item is ProviderWeatherItem)
                    controller?.onItemClick(item)
                    }
        // Weather for a station row is requested only when that row is bound, not for the whole
        // list at once.
        adapter.setOnItemBound { item ->
            if (item is ProviderWeatherItem) {
                controller?.repository?.requestWeather(item)
            }
        }
        // Removes adapter items of type 4 before asking the repository to load the stations again.
        adapter.onRetryClick = {
            adapter.removeByType(4)
            controller?.repository?.loadStations()
        }
        recyclerView.adapter = adapter

        val location1 = location
        val currentProviderId = location1.getProviderIdFor("current") ?: ""
        // The list scrolls to the current provider id only when the location has no station set;
        // otherwise no scroll target is passed.
        val scrollTo = if (location.getStation() == null) currentProviderId else null
        val controller = ForecastWeatherListController(this, location1)
        controller.view = adapter
        controller.setStationsProvider(settings)
        val model = HostManager.getInstance().model
        controller.load(model.locationModel.getWeatherValue(settings.locationId, "current"), scrollTo)
        controller.setOnSelected {
            scrollToStation(it)
        }
        controller.setupListeners()
        this.controller = controller
    }

    private fun onProviderSelected(item: ProviderItem) {
        // Clears the station selection in both the repository and the settings before the loader
        // takes the new provider, then has the list revalidate its current stations.
        controller?.repository?.clearSelection()
        settings?.selectStation(null, null, true)
        controller?.loader?.onProviderSelected(item)
        adapter2.validateCurrentStations()
    }

    private val recyclerView: RecyclerView
        get() = findViewById(R.id.list)

    private val adapter2: WeatherListAdapter
        get() = recyclerView.adapter as WeatherListAdapter

    override fun doDestroy() {
        controller?.dispose()
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A result other than RESULT_OK is dropped, so it reaches neither the controller nor
        // super.
        if (resultCode != RESULT_OK) {
            return
        }

        val c = controller
        // If the controller returns true it has handled the result, and super is skipped.
        if (c?.onActivityResult(requestCode, intent) == true) {
            return
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    private fun scrollToStation(station: ProviderWeatherItem) {
        val index = adapter2.indexOfItem(station)
        // A station that is not in the adapter gives a negative index, and no scroll happens.
        if (index < 0) return
        val l = recyclerView.layoutManager as LinearLayoutManager
        l.scrollToPositionWithOffset(index, 0)
    }

    override fun onBackPressed() {
        if (controller == null) {
            super.onBackPressed()
            return
        }
        val providerChanged = controller?.loader?.selectionChanged
        requireNotNull(providerChanged)
        val repository = requireNotNull(controller?.repository)
        val stationSelected = repository.isSelectionChanged && repository.selectedStationId != null
        DebugLog.logTagged("CurrentWeatherLocationSettingsActivity",
                "onBackPressed: providerChanged=$providerChanged, stationSelected=$stationSelected")
        // Nothing is saved when neither the provider nor the station changed.
        if (!stationSelected && !providerChanged) {
            super.onBackPressed()
            return
        }

        // The confirmation is offered only when no station was picked and the current provider is
        // a Rallelix one while the forecast provider is not.
        if (!stationSelected && needsRallelixConfirmation()) {
            showConfirmationDialog()
            return
        }

        saveAndFinish()
    }

    private fun shouldSkipConfirmation(): Boolean {
        return false
    }

    private fun needsRallelixConfirmation(): Boolean {
        val selectedProviderId = selectedProviderId
        // Example: with checkEnabled true, a selected provider of "rallelix-nowcasting" and any
        // forecast provider other than "rallelix", this returns true. The third dialog callback
        // clears checkEnabled, which turns this off for the rest of the activity.
        return checkEnabled && ("rallelix" == selectedProviderId || "rallelix-nowcasting" == selectedProviderId) && "rallelix" != settings?.getProviderId("forecast")
    }

    override fun onStart() {
        super.onStart()
        if (!isReady) return

        shouldSkipConfirmation()
        // initialState starts as false, so the first onStart that sees isUnlocked true refreshes
        // the list. After that, a refresh happens only when isUnlocked flips again.
        if (hasSettingsChanged()) {
            initialState = HostManager.getInstance().model.infoRegistry.isUnlocked
            adapter2.refreshAll()
        }
    }

    private fun hasSettingsChanged(): Boolean {
        return initialState != HostManager.getInstance().model.infoRegistry.isUnlocked
    }

    private fun showConfirmationDialog() {
        // The first two callbacks both end in saveAndFinish. The first one also sets the forecast
        // provider to "rallelix" before saving.
        yo.host.ui.weather.ConfirmDialogs.Companion.show(this, {
            settings?.selectForecastProvider("rallelix", true)
            saveAndFinish()
        }, {
            saveAndFinish()
        }, { checkEnabled = false })
    }

    private fun saveAndFinish() {
        val providerId = selectedProviderId
        val isChanged = requireNotNull(controller?.repository?.isSelectionChanged)
        // Passes the inverse of the repository's selection-changed flag, then returns RESULT_OK
        // with an empty Intent.
        settings?.selectCurrentProvider(providerId, !isChanged, true)
        setResult(RESULT_OK, Intent())
        finish()
    }

    companion object
}
