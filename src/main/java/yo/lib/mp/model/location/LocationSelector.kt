/*
 * Keeps one location selected for a client and mirrors it as a private LocationInfo, which is read
 * and written on the thread controller. selectWithCallback resolves the id through the location
 * manager, attaches infoChangeListener to the shared info from LocationInfoCollection, then posts
 * a copy of it, with the flags computed on the calling thread, to the controller thread. While
 * "#home" is selected, managerChangeListener repeats this whenever the manager reports a home or
 * all change. Info, manager and weather changes collect flags in one pending LocationFlags, and
 * dispatchPendingDelta sends them on changeEvent as a single event. dispose sets a flag that the
 * posted selection and update blocks check before they touch state.
 */
package yo.lib.mp.model.location

import rs.lib.mp.Crashlytics as CrashReporter
import rs.lib.mp.Log2
import rs.lib.mp.LocationPermission
import rs.lib.mp.PlatformUtils
import rs.lib.mp.Task2 as Task
import rs.lib.mp.astro.AstroCalculator as SunMoonStateComputer
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import yo.lib.mp.model.location.weather.WeatherFlags as LocationWeatherDelta
import yo.lib.mp.model.location.LocationRequest2 as LocationInfoDelta
import yo.lib.mp.model.location.LocationFlags2 as LocationManagerDelta
import yo.lib.mp.model.location.weather.LocationWeatherLoader

/**
 * Manages selected location. While it is selected platform location info represented by [LocationInfo] is in use.
 * The class is aware of real location the home location refers to.
 */
class LocationSelector(private val locationManager: LocationManager2,
        @JvmField val clientItem: String) {
    /**
     * Location id of the location the holder refers to (with # prefix, if available).
     */
    private var locationId: String? = null

    /**
     * Shared info from LocationInfoCollection for the resolved id; infoChangeListener is
     * registered on it, and every swap moves the listener to the new object.
     */
    private var mainInfo: LocationInfo? = null

    /**
     * Written on the calling thread by selectWithCallback and managerChangeListener, then copied
     * into selectionReady inside the posted block.
     */
    private var homeSelected = false

    /**
     * Current location.
     */
    private var currentId: String? = null

    /**
     * Location ID which [currentId] refers to (after resolving alias #home if it is #home).
     */
    private var resolvedId: String? = null

    /**
     * A copy of the info by resolvedId.
     */
    private var selectedInfo: LocationInfo? = null

    /**
     * Set from the homeSelected value captured before the post, so it follows homeSelected only
     * after the controller thread has run the block.
     */
    private var selectionReady = false

    /**
     * True when the location manager has no fixed home id; captured on the calling thread and
     * stored in the posted block.
     */
    private var emptyLocation = false

    /**
     * This disposed prevents dispatching delta events after dispose.
     */
    private var disposed = false

    /**
     * Season id of the ip location source, returned by [getDisplayName] while the selection is ready.
     */
    private var pendingId: String? = null
    /**
     * Records whether managerChangeListener is registered, so selectWithCallback adds or removes
     * it only when the "#home" state changes, and dispose knows whether to remove it.
     */
    private var listeningHome = false

    /**
     * Collected change flags, dispatched as a single event by [dispatchPendingDelta].
     */
    private var pendingDelta: LocationFlags? = null

    /**
     * signal on selection changes
     */
    @JvmField
    val changeEvent = Signal<Event>()

    /**
     * Same value as clientItem, as given to the constructor.
     */
    @JvmField
    val requestedId = clientItem

    /**
     * Construction fails with a NullPointerException when the default factory returns null.
     */
    private val threadController: ThreadController = PlatformUtils.getDefaultFactory()
            ?: throw NullPointerException("threadController is null")

    /**
     * The weather loader receives this selector; its updateSignal feeds weatherChangeListener
     * while a selectedInfo exists.
     */
    @JvmField
    val observer = LocationWeatherLoader(this)

    /**
     * The weather providers the location uses for its current weather and its forecast.
     */
    @JvmField
    val landscape = WeatherProviders()

    /**
     * Created on the first isNightAt call that gets past the missing info and position checks.
     */
    val sunMoonStateComputer by lazy { SunMoonStateComputer() }

    /**
     * Runs when the shared main info changes: a copy is made when the caller is not on the
     * controller thread, then the posted block copies it into selectedInfo and raises the info
     * flag.
     */
    private val infoChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            PlatformUtils.getSharedFactory().prepare();
            val delta = (value as DeltaEvent).delta as LocationInfoDelta

            if (isDisposed) {
                return
            }

            var mainInfo = getMainInfo() ?: throw IllegalStateException("myMainInfo is null")
            if (!threadController.isCurrentThread()) mainInfo = mainInfo.copy()
            mainInfo.prepareForUse()
            val infoCopy = mainInfo
            threadController.postAsync {
                if (isDisposed) {
                    return@postAsync
                }

                if (getSelectedInfo() != infoCopy) {
                    getSelectedInfo()?.copyFrom(infoCopy)
                }
                markChanged()
            }
            // Forwarded on the calling thread right away, without waiting for the posted block.
            observer.onDeltaChanged(delta)
        }
    }

    /**
     * Listens to changes in the location manager while #home is selected.
     */
    private val managerChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            PlatformUtils.getSharedFactory().prepare();
            if (isDisposed) {
                return
            }
            val eventFlags = (value as DeltaEvent).delta as LocationManagerDelta
            Log2.info("Location.onLocationManagerChange(), eventDelta...\n" + eventFlags);
            // Only "all" or "home" changes can move #home to another location; other deltas are
            // ignored.
            if (!eventFlags.all && !eventFlags.home) {
                return
            }
            val resolvedId = checkNotNull(locationManager.resolveId(getLocationId()))
            val info = LocationInfoCollection.requireInfo(resolvedId)
            // Moves infoChangeListener only when the resolved info is a different object, so a
            // listener is never added twice to the same info.
            if (getMainInfo() != info) {
                val oldMainInfo = getMainInfo()
                oldMainInfo?.observers?.removeListener(infoChangeListener)
                info.observers.addListener(infoChangeListener)
                mainInfo = info
            }

            val homeSelected = "#home" == getLocationId() && locationManager.isEnabled()
            this@LocationSelector.homeSelected = homeSelected

            val seasonId = locationManager.ipLocationSource.seasonId
            val emptyLocation = locationManager.fixedHomeId == null

            val requireInfoCopy = !threadController.isCurrentThread()
            val infoCopy = if (requireInfoCopy) info.copy() else info
            infoCopy.prepareForUse()

            // The selectedInfo is rebuilt as a new LocationInfo and not copied into the old
            // object, and the event carries home and all.
            threadController.postAsync {
                if (isDisposed) {
                    return@postAsync
                }

                this@LocationSelector.resolvedId = resolvedId
                val newInfo = LocationInfo(Location2())
                newInfo.copyFrom(infoCopy)
                selectedInfo = newInfo
                selectionReady = homeSelected
                pendingId = seasonId
                this@LocationSelector.emptyLocation = emptyLocation
                getPendingDelta().home = true
                getPendingDelta().all = true
                dispatchPendingDelta()
            }

            observer.refresh()
        }
    }

    /**
     * If a weather delta is already pending, the two are merged into a fresh delta with all set.
     * For example, a pending current-weather delta followed by a forecast delta becomes one delta
     * with all=true.
     */
    private val weatherChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            threadController.prepare();
            val delta = (value as DeltaEvent).delta as LocationWeatherDelta
            var pendingWeatherDelta = delta
            if (getPendingDelta().weather != null) {
                pendingWeatherDelta = LocationWeatherDelta()
                pendingWeatherDelta.all = true
            }
            getPendingDelta().weather = pendingWeatherDelta
            dispatchPendingDelta()
        }
    }

    /**
     * Adds the info flag to whatever is pending and sends it at once.
     */
    private fun markChanged() {
        threadController.prepare()
        getPendingDelta().info = true
        dispatchPendingDelta()
    }

    private fun setLocationId(locationId: String?) {
        checkNotNull(locationId)
        // Rejects an id whose form after stripping the prefix is empty; checkNotNull throws first
        // on null.
        require(LocationIds.stripIdPrefix(locationId) != "")
        this.locationId = locationId
    }

    val isDisposed: Boolean
        get() = disposed

    /**
     * Reflects the home selection only after the posted block of the latest select or manager
     * change has run.
     */
    val isSelectionReady: Boolean
        get() {
            threadController.prepare()

            return selectionReady
        }

    /**
     * True if the current id is #home.
     */
    val isHomeLocation: Boolean
        get() {
            return "#home" == getCurrentId()
        }

    /**
     * Gives the value computed on the calling thread, which may be ahead of isSelectionReady until
     * the post runs.
     */
    fun isHomeSelected(): Boolean {
        PlatformUtils.getSharedFactory().prepare();
        return homeSelected;
    }

    /**
     * Weather the user reports is shown over the providers' weather of the home location only, the
     * place where the user is. Read on the model's thread, where the home selection is selectionReady.
     */
    fun isUserWeatherSupported(): Boolean = isSelectionReady

    /**
     * Sets the time on the lazily built computer and returns true when the moon's horizontal
     * elevation at the selected info's earth position is below zero. It returns false when no info
     * or no position exists.
     */
    fun isNightAt(time: Long): Boolean {
        threadController.prepare()
        val info = getSelectedInfo() ?: return false
        val point = info.earthPosition ?: return false

        sunMoonStateComputer.setTime(time)
        val moonMonitor = sunMoonStateComputer.getMoonHorizontal(point)
        return moonMonitor.elevation < 0
    }

    /**
     *
     * @return true if fixed home location is null
     */
    fun isEmptyLocation(): Boolean {
        threadController.prepare()
        return emptyLocation
    }

    /**
     * When #home is selected and the info resolves its landscape to "#global", the new id is
     * stored on the ip location source and the info keeps "#global". Otherwise the id goes on the
     * info itself. An unchanged id returns early without any event. For example, applying "a"
     * while the source already holds "a" does nothing.
     */
    fun applyLandscapeId(landscapeId: String) {
        PlatformUtils.getSharedFactory().prepare();
        val resolvedId = checkNotNull(locationManager.resolveId(getLocationId()))
        val info = LocationInfoCollection.requireInfo(resolvedId)
        if (isHomeSelected() && "#global" == info.getResolvedLandscapeId()) {
            val source = locationManager.ipLocationSource
            val oldLandscapeId = source.landscape
            if (oldLandscapeId == landscapeId) {
                return
            }

            info.setLandscapeId("#global")
            source.setLandscape(landscapeId)
        } else {
            if (info.getLandscapeId() == landscapeId) {
                return
            }

            info.setLandscapeId(landscapeId)
        }
        // The info's own change goes out first, then the manager's update is raised and flushed.
        info.dispatchChange()
        locationManager.notifyUpdated()
        locationManager.flushPendingEvent()
    }

    /**
     * Reset current location. Dispatches [Event.CHANGE].
     */
    fun reset() {
        // Clears the selection on the controller thread. The flags all and switched are dispatched
        // even when nothing was selected, while mainInfo, locationId and the manager listener are
        // kept.
        threadController.prepare()
        currentId = null
        resolvedId = null

        val previousInfo = getSelectedInfo()
        if (previousInfo != null) {
            // The weather listener is removed only when a selectedInfo existed; this pairs with
            // selectWithCallback, which adds it only when selectedInfo is null.
            selectedInfo = null
            // stop listening change
            observer.updateSignal.removeListener(weatherChangeListener)
        }
        selectionReady = false
        emptyLocation = false
        pendingId = null
        getPendingDelta().all = true
        getPendingDelta().switched = true
        dispatchPendingDelta()
    }

    fun getSelectedInfoCopy(): LocationInfo? {
        val info = getSelectedInfo()
        return info?.rootLocation
    }

    /**
     * Select with empty callback.
     */
    fun select(locationId: String) {
        selectWithCallback(locationId, object : Task {
            override fun run() {
            }
        })
    }

    /**
     * Selects the location and runs [callback] once the selection is applied on the thread controller.
     */
    fun selectWithCallback(locationId: String, callback: Task) {
        // Validation, resolution and flag capture run on the calling thread and throw before any
        // state changes when the id does not resolve, the info is missing or the info has no
        // server info.
        PlatformUtils.getSharedFactory().prepare();
        setLocationId(LocationIds.normalizeId(locationId))
        val resolvedId = locationManager.resolveId(getLocationId())
                ?: throw RuntimeException("resolvedId is null")
        val mainInfo = LocationInfoCollection.findInfo(resolvedId)
        if (mainInfo == null) {
            // The resolved id is recorded with the crash reporter before the exception.
            CrashReporter.setString("resolvedId", resolvedId)
            throw IllegalStateException("LocationInfo is null")
        }
        val homeSelected = "#home" == getLocationId() && locationManager.isEnabled() && LocationPermission.INSTANCE.hasLocationPermission()
        this.homeSelected = homeSelected
        val emptyLocation = locationManager.fixedHomeId == null
        val seasonId = locationManager.ipLocationSource.seasonId

        if (!mainInfo.hasServerInfo()) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=" + resolvedId + ", skipped")
        }

        getMainInfo()?.observers?.removeListener(infoChangeListener)
        this.mainInfo = mainInfo
        getMainInfo()?.observers?.addListener(infoChangeListener)

        val normalizedId = getLocationId()
        val mustListenHome = "#home" == normalizedId
        if (listeningHome != mustListenHome) {
            listeningHome = mustListenHome
            if (mustListenHome) {
                locationManager.listeners.addListener(managerChangeListener)
            } else {
                locationManager.listeners.removeListener(managerChangeListener)
            }
        }
        Log2.info("Location.select(), locationId=" + locationId + ", isListeningHomeChange=" + listeningHome)
        // A copy is taken when called from another thread, so the posted block reads a snapshot
        // and not the shared info.
        val requireInfoCopy = !threadController.isCurrentThread()
        val infoCopy = if (requireInfoCopy) mainInfo.copy() else mainInfo
        infoCopy.prepareForUse()

        threadController.postAsync {
            // A disposed selector still runs the callback, so callers waiting on it are not left
            // hanging.
            if (isDisposed) {
                callback.run()
                return@postAsync
            }

            // Reselecting the current id runs the callback without dispatching an event.
            if (getCurrentId() == normalizedId) {
                callback.run()
                return@postAsync
            }

            currentId = normalizedId

            this@LocationSelector.resolvedId = resolvedId

            // Registers the weather listener only for the first selection after construction or
            // reset, which keeps it to a single registration.
            if (getSelectedInfo() == null) {
                observer.updateSignal.addListener(weatherChangeListener)
            }
            val info = LocationInfo(Location2())
            info.copyFrom(infoCopy)
            selectedInfo = info
            selectionReady = homeSelected
            pendingId = seasonId
            this@LocationSelector.emptyLocation = emptyLocation
            getPendingDelta().all = true
            getPendingDelta().switched = true
            dispatchPendingDelta()
            callback.run()
        }

        // Refresh is requested on the calling thread right after posting, before the selection is
        // applied.
        observer.refresh()
    }

    /**
     * Dispatches the collected delta flags as a single change event.
     */
    fun dispatchPendingDelta() {
        // Nothing is sent when no flags are pending; pendingDelta is cleared before dispatch, so
        // flags set by listeners during the dispatch start a new delta.
        threadController.prepare()
        val eventDelta = pendingDelta

        if (eventDelta != null) {
            val event = DeltaEvent(Event.Companion.change, eventDelta)
            pendingDelta = null
            changeEvent.dispatch(event)
        }
    }

    /**
     * Stops listening to the weather loader, the main info and the location manager.
     */
    fun dispose() {
        // disposed is set first, so posted blocks already queued for selection and updates return
        // early.
        threadController.prepare()

        disposed = true
        // stop listening change
        observer.updateSignal.removeListener(weatherChangeListener)
        observer.dispose()
        // The main info and manager listeners are removed later, on the shared factory's post, and
        // not during this call.
        PlatformUtils.getSharedFactory().postAsync {
            getMainInfo()?.observers?.removeListener(infoChangeListener)

            if (listeningHome) {
                locationManager.listeners.removeListener(managerChangeListener)
            }
        }
    }

    /**
     * Creates the pending flags when none exist, so callers can set fields on it directly.
     */
    fun getPendingDelta(): LocationFlags {
        return pendingDelta ?: LocationFlags().also { pendingDelta = it }
    }

    /**
     * Current location.
     */
    fun getCurrentId(): String? {
        threadController.prepare()

        return currentId
    }

    /**
     * Copy of the info behind [resolvedId].
     */
    fun getSelectedInfo(): LocationInfo? {
        threadController.prepare()

        return selectedInfo
    }

    /**
     * The selected location's info, as the landscape parts read it.
     */
    fun getInfo(): LocationInfo? = getSelectedInfo()

    fun getLocationManager(): LocationManager2 {
        return locationManager
    }

    /**
     * Id of the location the holder refers to. It is null before the first selection.
     */
    fun getLocationId(): String? {
        PlatformUtils.getSharedFactory().prepare();
        return locationId
    }

    fun getMainInfo(): LocationInfo? {
        PlatformUtils.getSharedFactory().prepare();
        return mainInfo
    }

    /**
     * Returns the main info's serverLandscapeIdRaw, or null when no main info is set.
     */
    fun getMainInfoName(): String? {
        PlatformUtils.getSharedFactory().prepare();
        val info = getMainInfo()
        return info?.serverLandscapeIdRaw
    }

    /**
     * Updated only inside posted blocks, so it can lag behind the id resolved in
     * selectWithCallback.
     */
    fun getResolvedId(): String? {
        threadController.prepare()

        return resolvedId
    }

    /**
     * Season id: the pending one while the selection is ready, otherwise the one of the selected info.
     * @return
     */
    fun getDisplayName(): String? {
        // Example: when the selection is ready and pendingId is "s", "s" is returned. When it is
        // not ready, or pendingId is null, the selected info's season id is used, or null when
        // nothing is selected.
        threadController.prepare()
        if (isSelectionReady) {
            val pendingId = pendingId
            if (pendingId != null) {
                return pendingId
            }
        }
        val selectedInfo = getSelectedInfo()
        return selectedInfo?.getSeasonId()
    }

    /**
     * The controller on which all selection state is applied and read.
     */
    fun getThreadController(): ThreadController {
        return threadController
    }

    /**
     * Holds one provider for the "current" request and one for the "forecast" request.
     */
    inner class WeatherProviders {
        @JvmField
        val currentProvider = WeatherProvider("current")
        @JvmField
        val forecastProvider = WeatherProvider("forecast")
    }

    /**
     * Each call looks the value up again through the location manager using the current location
     * id, so it follows the latest selectWithCallback.
     */
    inner class WeatherProvider(private val requestId: String) {
        /**
         * The provider id that the location manager gives the location for this request.
         */
        fun getProviderId(): String? = locationManager.getWeatherValue(getLocationId(), requestId)
    }
}
