/*
 * Holds the map's station state across view recreation. The StationListController built in
 * onViewCreated loads the stations, and its status is published through the stations LiveData. The
 * tapped station is kept in selectedStation, while the fragment's listeners move the camera, show
 * or hide the sheet, and mark markers. Calls need this order: onViewCreated, then loadStations,
 * then selectStationById, which only finds stations from a successful load.
 */
package yo.host.ui.weather.map

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import rs.lib.mp.map.LatLng2
import yo.host.HostManager
import yo.host.ui.landscape.repository.Resource
import yo.host.ui.landscape.state.model.LoadStatus
import yo.host.ui.weather.ProviderWeatherItem
import yo.host.ui.weather.StationListController

/**
 * The weather stations around a location on the map: they load from the station server, a tapped
 * station shows its details in the bottom sheet, and "Select" returns its id. A station of a
 * service that the full version receives asks for confirmation instead when the app is locked.
 */
class StationsMapViewModel : ViewModel() {
    val stations = MutableLiveData<Resource<List<ProviderWeatherItem>>>()
    var selectedStation: ProviderWeatherItem? = null
        private set
    private var controller: StationListController? = null
    private var positionListener: ((LatLng2) -> Unit)? = null
    private var sheetVisibilityListener: ((Boolean) -> Unit)? = null
    private var stationSelectionListener: ((ProviderWeatherItem, Boolean) -> Unit)? = null
    private var onConfirmListener: (() -> Unit)? = null
    private var stationIdListener: ((String?) -> Unit)? = null

    fun setPositionListener(listener: (LatLng2) -> Unit) {
        positionListener = listener
    }

    fun setSheetVisibilityListener(listener: (Boolean) -> Unit) {
        sheetVisibilityListener = listener
    }

    fun setStationSelectionListener(listener: (ProviderWeatherItem, Boolean) -> Unit) {
        stationSelectionListener = listener
    }

    fun setOnConfirmListener(listener: () -> Unit) {
        onConfirmListener = listener
    }

    fun setStationIdListener(listener: (String?) -> Unit) {
        stationIdListener = listener
    }

    /** The fragment's arguments: "extra_lat", "extra_long" and "location_id". */
    fun onViewCreated(args: Bundle) {
        // The view model outlives a recreated view, so a second call keeps the first controller
        // and its loaded stations.
        if (controller != null) return
        val controllerArgs = Bundle()
        controllerArgs.putString(StationListController.ARG_LOCATION_ID, args.getString("location_id"))
        // A missing coordinate is passed on as NaN rather than 0.
        controllerArgs.putDouble(StationListController.ARG_LATITUDE, args.getDouble("extra_lat", Double.NaN))
        controllerArgs.putDouble(StationListController.ARG_LONGITUDE, args.getDouble("extra_long", Double.NaN))
        val stationList = StationListController(controllerArgs)
        stationList.statusListener = { status ->
            when (status) {
                // toList hands observers a snapshot that does not change when the controller's
                // list does. Statuses other than SUCCESS and ERROR leave the LiveData as it is.
                LoadStatus.SUCCESS -> stations.value = Resource.companion.success(stationList.stations.toList())
                LoadStatus.ERROR -> stations.value = Resource.companion.error("stations")
                else -> {}
            }
        }
        // the shown station's weather has loaded: its details show again, with it
        stationList.onLoadComplete = { if (selectedStation != null) sheetVisibilityListener?.invoke(true) }
        controller = stationList
    }

    fun loadStations() {
        // This does nothing before onViewCreated or after onCleared.
        val stationList = controller ?: return
        stations.value = Resource.companion.loading()
        stationList.loadStations()
    }

    /** The shown station's weather is asked for again. */
    fun startUpdates() {
        val station = selectedStation ?: return
        controller?.requestWeather(station)
    }

    fun selectStationById(stationId: String) {
        // This searches only the last successful load; during loading or after an error, data
        // holds no match and the call does nothing.
        val station = stations.value?.data?.firstOrNull { it.id == stationId } ?: return
        // The previous station is unmarked before the new one is marked, so the listener never
        // sees two selected. Choosing the same station again sends false and then true for it.
        selectedStation?.let { stationSelectionListener?.invoke(it, false) }
        selectedStation = station
        stationSelectionListener?.invoke(station, true)
        positionListener?.invoke(LatLng2(station.latitude, station.longitude))
        sheetVisibilityListener?.invoke(true)
        startUpdates()
    }

    fun selectStation(station: ProviderWeatherItem) {
        // A locked station never reaches the id listener; the confirm listener decides what
        // happens instead.
        val locked = station.isAeris && !HostManager.getInstance().model.infoRegistry.isUnlocked
        if (locked) {
            onConfirmListener?.invoke()
            return
        }
        stationIdListener?.invoke(station.id)
    }

    fun hideStationDetails() {
        val station = selectedStation ?: return
        selectedStation = null
        stationSelectionListener?.invoke(station, false)
        sheetVisibilityListener?.invoke(false)
    }

    /** Back closes the station's details first. */
    fun handleBackPressed(): Boolean {
        // Returning false leaves the back press to the caller.
        if (selectedStation == null) return false
        hideStationDetails()
        return true
    }

    override fun onCleared() {
        // Clearing the listeners stops the controller from calling back into this cleared model.
        controller?.clearListeners()
        controller = null
    }
}
