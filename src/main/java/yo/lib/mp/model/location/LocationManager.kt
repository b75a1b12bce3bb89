/*
 * Keeps the app's location state: which location is home, which is selected, an ordered list of
 * recent locations with favorite flags, IP and geo-location detection, and the building of weather
 * requests for a location. Mutators do not notify listeners directly. While started, they set
 * flags on one shared LocationFlags2 obtained from requirePendingEvent, and flushPendingEvent
 * later sends it as a single change DeltaEvent and clears it. start must run before any mutation
 * that reaches requirePendingEvent, because that method checks started. Ids go through resolveId,
 * which turns the "#home" alias into a concrete id. addRecent and setFavorite insert entries after
 * the last favorite, so favorites gather at the front of the list.
 */
package yo.lib.mp.model.location

import app.weather.current.WeatherRequest
import app.weather.current.WeatherServices
import app.weather.model.WeatherCacheRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics as ErrorReporter
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.json.JsonValues
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.util.SystemUtils
import yo.lib.mp.model.location.geo.GeoLocationInfo

class LocationManager2 {
    /**
     * Decides whether checkThread does any work; setDetectingByIp sets it, and start turns it on.
     */
    private var detectingByIp = false

    @JvmField
    var listeners = Signal<Event>()

    @JvmField
    val repository = LocationRepository(this)

    private var started = false

    /**
     * Backing value for fixedHomeId; it is written only inside setFixedHomeId.
     */
    private var currentFixedHomeId: String? = null

    val fixedHomeId: String?
        get() {
            checkThread()
            return currentFixedHomeId
        }

    /**
     * May hold the unresolved alias "#home" rather than a concrete id. selectLocationId is the
     * method that writes it.
     */
    var selectedId: String = "#home"
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            field = value
        }

    /**
     * Recent location ids in display order, with the top at index 0. Each id is expected to also
     * be a key in recentLocationMap.
     */
    var recentLocations: ArrayList<String> = ArrayList()
        get() {
            checkThread()
            return field
        }

    /**
     * Holds the favorite flag of each recent id and is kept in step with recentLocations by the
     * add and remove methods.
     */
    val recentLocationMap = HashMap<String, RecentLocation>()

    /**
     * Set by ipLocationTaskListener once IP detection succeeds. startIpDetection requires it to be
     * null, and resolveId uses it as the third fallback for "#home".
     */
    var ipLocationInfo: LocationId? = null
        get() {
            checkThread()
            return field
        }

    var listener: LocationSource? = null

    /**
     * updateTracking subscribes homeChangeListener to this monitor. The weather search walks its
     * visitedLocationIds list.
     */
    val geoLocations = GeoLocationMonitor(this)

    /**
     * Its locationId is the first choice for "#home" while enabled, and it is the home point that
     * searchVisitedLocations measures distance from. useDefaultLocation writes its id and
     * coordinates.
     */
    val ipLocationSource = GeoLocationInfo()

    private var enabled = false

    /**
     * Created lazily by the provider getter and reused after that.
     */
    private var mapLoader: LocationMapLoader? = null

    var ipLocationTask: LocationInfoDownloadTask? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            field = value
        }

    /**
     * Last enabled state that updateTracking applied, so listeners are added or removed only once
     * per change.
     */
    private var wasTracking = false

    /**
     * Change flags gathered since the last flush; null when nothing is pending.
     */
    private var pendingEvent: LocationFlags2? = null

    /**
     * Compared with a distance in metres, so the default 15000 means 15 km around home.
     */
    internal var radius = 15000L

    /**
     * Created and started by start with a 60000 ms period.
     */
    var timer: MinuteTimer? = null
        get() {
            checkThread()
            return field
        }
        private set

    init {
        // detectingByIp is still false while the constructor runs, so this call returns at once.
        checkThread()
    }

    /**
     * Listens to the home info changes of the geo-location monitor.
     */
    private val homeChangeListener = object : EventListener<Event> {
        // With no fixed home, uses the geo source's location (which must be non-null and have a
        // known info) as the auto home. setAutoHomeInfo then sets a fixed home id, so later events
        // skip this branch and only mark home. Every event ends in a flush.
        override fun onEvent(value: Event?) {
            checkThread()
            if (null == fixedHomeId) {
                val locationId = checkNotNull(ipLocationSource.locationId)
                val info = LocationInfoCollection.requireInfo(locationId)
                setAutoHomeInfo(info)
                if (isStarted()) {
                    requirePendingEvent().home = true
                    requirePendingEvent().setLastGeoLocation(true)
                }
            }
            // Marks home as well when a fixed home already exists, so a geo change is still
            // reported while tracking is on.
            if (isEnabled() && isStarted()) {
                requirePendingEvent().home = true
            }
            flushPendingEvent()
        }
    }

    private val ipLocationTaskListener = object : EventListener<Event> {
        // Ignores cancelled tasks. On error it only logs and returns, so the listener stays
        // attached and ipLocationTask keeps the task.
        override fun onEvent(value: Event?) {
            checkThread()
            val task = (value as TaskEvent).getTask() as LocationInfoDownloadTask
            if (task.isCancelled()) return
            if (task.getError() != null) {
                Log2.logSevere("ipLocationDetect task error...\n" + task.getError())
                return
            }
            // On success the listener detaches and the task reference is cleared before the
            // detected id is stored, so isIpLocationRunning reports false from here on.
            task.onFinishSignal.removeListener(this)
            ipLocationTask = null
            val info = checkNotNull(task.primaryInfo)
            val locationId = LocationId()
            locationId.locationId = info.serverInfo.getId()
            ipLocationInfo = locationId
            Log2.info("ip location detected...\n" + info)

            // The info is given a landscape id and marked auto before dispatchChange, so its
            // listeners see the final state. notifyUpdated then sets all flags, but only when
            // started.
            info.setLandscapeId("com.yowindow.village")
            info.setAuto(true)
            info.dispatchChange()
            notifyUpdated()
            flushPendingEvent()
        }
    }

    /**
     * Drops entries from the end of the list while there are more than 70. It stops at the first
     * favorite it meets there, so favorites are never removed: with 72 entries and two
     * non-favorites at the tail, both go and 70 remain.
     */
    private fun trimRecentLocations() {
        checkThread()
        val max = 70
        while (recentLocations.size > max) {
            val lastId = recentLocations[recentLocations.size - 1]
            val lastRecent = recentLocationMap[lastId] as RecentLocation
            if (lastRecent.isFavorite) break
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(lastId)
            check(!Flags.extraFlag || !recentLocations.contains(lastId)) { "Duplicate location id $lastId" }
            Log2.logDebug("LocationManager", "removeOldRecents: removing $lastId")
        }
    }

    /**
     * Parses an embedded JSON list of sample locations, registers each one in
     * LocationInfoCollection, and adds their ids as non-favorite recents. start calls it when
     * repository.restored is true; addRecents requires the recents to be empty at that point.
     */
    private fun loadDemoLocations() {
        val ids = ArrayList<String>()
        val json = JsonValues.parse(
            """{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }"""
        )

        // Each element of the "location" array is loaded into its own LocationInfo.
        val locations = JsonValues.getByPath(json.jsonObject, "location") as JsonArray
        for (o in locations) {
            val info = LocationInfo(null)
            info.loadFromJson(o)
            // Ids are collected in JSON order, so the first sample location becomes the top
            // recent.
            ids.add(info.serverLandscapeIdRaw)
            LocationInfoCollection.addInfo(info)
        }
        // Bulk insert, with notifyUpdated setting all flags; the flush below sends them at once.
        addRecents(ids, false)
        flushPendingEvent()
    }

    /**
     * Thread validation.
     */
    internal fun checkThread() {
        // Does nothing unless detectingByIp is set; otherwise it calls prepare on the platform's
        // shared factory.
        if (!detectingByIp) return
        PlatformUtils.getSharedFactory().prepare()
    }

    /**
     * Acts only when the enabled state differs from the last one applied. Enabling subscribes
     * homeChangeListener and requests geo monitoring; disabling reverses both. Because wasTracking
     * starts false, a first call while disabled does nothing.
     */
    private fun updateTracking() {
        checkThread()
        val isEnabled = isEnabled()
        if (this.wasTracking == isEnabled) return
        wasTracking = isEnabled
        val geoLocations = this.geoLocations
        if (!isEnabled) {
            geoLocations.locationInfoKnownSignal.removeListener(homeChangeListener)
            geoLocations.releaseMonitoringRequest()
            return
        }
        geoLocations.locationInfoKnownSignal.addListener(homeChangeListener)
        geoLocations.requestMonitoring()
    }

    /**
     * Searches for the best weather going from the last visited geo-location back to the first one,
     * while the geo-locations stay inside the radius around home.
     * Delivers the first valid record, else a not expired one with download time,
     * else any record with download time, else null.
     */
    internal fun searchVisitedLocations(
        cached: Boolean,
        requestId: String,
        index: Int,
        listener2: WeatherCacheRecord.Listener
    ) {
        checkThread()
        val geoLocations = checkNotNull(this.geoLocations)
        // The search walks this list from a given index down toward 0; index -1 means every entry
        // has been tried.
        val locationIds = geoLocations.visitedLocationIds

        // not found
        if (index == -1) {
            // Also the end case of the recursion below: the caller then falls back to its own
            // record.
            listener2.onLoaded(null)
            return
        }

        // picking next geo-location
        val id = locationIds[index]

        val info = LocationInfoCollection.requireInfo(id)

        // Asks the weather services for this visited location's record, using the same request
        // kind as the caller.
        val request = createRequest(id, requestId)

        WeatherServices.requestWeather(request, object : WeatherCacheRecord.Listener {
            override fun onLoaded(record: WeatherCacheRecord?) {
                // checking if target location is still inside the radius of interest
                val locationPoint = info.earthPosition
                // Home here is the geo source's location, which must be non-null when the response
                // arrives.
                val locationId = checkNotNull(ipLocationSource.locationId)
                val homeInfo = LocationInfoCollection.requireInfo(locationId)
                val homePoint = homeInfo.earthPosition
                val distance = SystemUtils.distanceKm(locationPoint.latitude, locationPoint.longitude, homePoint.latitude, homePoint.longitude) * 1000
                // distanceKm is converted to metres before it is compared with radius. Radius defaults to 15000, and the
                // log below divides distance by 1000.
                val isInsideRadius = distance < radius
                // A record counts as a direct hit only when it exists and isValid is true.
                val isValid = record != null && record.isValid()
                if (verbose) Log2.info(
                    "old geo-location, name=" + info.name + ", id=" + info.serverLandscapeIdRaw + ", distance=" + (distance / 1000) + ", insideRadius=" + isInsideRadius +
                        ", expired=" + (if (record != null) record.isExpired() else "null") + ", updated=" + (if (record != null) isValid else "null") +
                        ", home name=" + homeInfo.name
                )

                // Example: a visited point 12.3 km from home gives 12300 < 15000, so the search
                // goes on. At 20 km it gives 20000, and null is delivered without checking older
                // locations.
                if (!isInsideRadius) {
                    // no more searching is needed
                    listener2.onLoaded(null)
                    return
                }

                // A valid record ends the search at once, even if an older location also has one.
                if (isValid) {
                    listener2.onLoaded(record)
                    return
                }

                // record is not valid, moving to the previous geo-location
                searchVisitedLocations(
                    cached, requestId, index - 1, object : WeatherCacheRecord.Listener {
                        // Picks between this location's record and the best one found further
                        // back. Order: a valid older record, then this record if not expired and
                        // with a download time, then the older one on the same terms, then this
                        // record with any download time, else null.
                        override fun onLoaded(recordPrev: WeatherCacheRecord?) {

                            // had valid prev
                            if (recordPrev != null && recordPrev.isValid()) {
                                listener2.onLoaded(recordPrev)
                                return
                            }

                            /**
                             * If came here then prev is either null or invalid.
                             * Look back for valid not expired.
                             * */
                            if (record != null) {
                                // A record that is not expired but has no download time is
                                // reported to the error reporter and skipped.
                                if (!record.isExpired()) {
                                    if (record.getDownloadTime() != null) {
                                        listener2.onLoaded(record)
                                        return
                                    }
                                    ErrorReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                                }
                            }

                            if (recordPrev != null) {
                                if (!recordPrev.isExpired()) {
                                    if (recordPrev.getDownloadTime() != null) {
                                        listener2.onLoaded(recordPrev)
                                        return
                                    }
                                    ErrorReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                                }
                            }

                            // Reached only when no record qualified above. An expired record with
                            // a download time is still delivered rather than null.
                            if (record?.getDownloadTime() != null) {
                                /**
                                 * Prev is either null or outdated.
                                 * Record - better then nothing.
                                 */
                                listener2.onLoaded(record)
                            } else {
                                /**
                                 * All is null or has null download time.
                                 */
                                listener2.onLoaded(null)
                            }
                        }
                    })
            }
        })
    }

    private fun checkLocationId(id: String) {
        // Throws IllegalStateException for any id without the "gn:" prefix.
        check(id.startsWith("gn:")) { "gn missing, id=$id" }
        if (id == "") {
            val cause = IllegalStateException("locationId can't be null or empty")
            if (Flags.extraFlag) throw cause
            ErrorReporter.recordException(cause)
        }
    }

    /**
     * Dispatches the change event to the listeners.
     */
    private fun dispatchEvent(event: LocationFlags2) {
        checkThread()
        // Wraps the gathered flags as the delta of a change event.
        val e = DeltaEvent(Event.Companion.change, event)
        listeners.dispatch(e)
    }

    fun getTopRecentId(): String? {
        checkThread()
        // Returns null on an empty list rather than throwing.
        return if (recentLocations.isEmpty()) null else recentLocations[0]
    }

    fun containsRecent(locationId: String?): Boolean {
        checkThread()
        // Compares the raw argument without resolveId, so an alias or unnormalized id matches only
        // if it was stored in that form.
        return recentLocations.indexOf(locationId) != -1
    }

    fun notifyUpdated() {
        checkThread()
        // Before start nothing is recorded, so these changes are never announced later.
        if (started) requirePendingEvent().setAll(true)
    }

    fun isFavorite(recentLocationId: String?): Boolean {
        checkThread()
        val recentLocation = recentLocationMap[recentLocationId] as RecentLocation
        return recentLocation.isFavorite
    }

    fun hasFixedHome(): Boolean {
        // Reads through the fixedHomeId getter, which runs checkThread.
        return fixedHomeId != null
    }

    /**
     * Whether geolocation service is enabled.
     * @return
     */
    fun isEnabled(): Boolean {
        checkThread()
        return enabled
    }

    fun isIpLocationRunning(): Boolean {
        checkThread()
        val task = ipLocationTask
        // False both when no task is stored and when the stored task has stopped.
        return task != null && task.isRunning()
    }

    fun isStarted(): Boolean {
        return started
    }

    fun moveToTop(recentLocationId: String) {
        // Resolves the id, requires it in both the list and the map, then moves it to index 0.
        // Nothing changes when it is already at index 0.
        checkThread()
        check("#home" != recentLocationId)
        val locationId = checkNotNull(resolveId(recentLocationId))
        check(recentLocations.contains(locationId)) { "Unknown location id=$locationId" }
        check(recentLocationMap.containsKey(locationId)) { "Location id=" + locationId + " is not present in map" }
        check(!recentLocations.isEmpty()) { "Recent location list is empty" }
        val movedRecent = checkNotNull(recentLocationMap[recentLocationId])

        val from = recentLocations.indexOf(locationId)
        Log2.logDebug("LocationManager", "moveToTop: $recentLocationId, from=$from")
        if (from != 0) {
            val topRecentId = recentLocations.first()
            val topRecent = checkNotNull(recentLocationMap[topRecentId])
            // Keeps favorites in front: moving a non-favorite above a favorite at index 0 fails
            // the check. Example: [A*, B, C] with moveToTop(C) throws.
            check(!(!movedRecent.isFavorite && topRecent.isFavorite)) {
                "Invalid recent locations state: " +
                    "movedRecent.isFavorite=" + movedRecent.isFavorite + ", topRecent.isFavorite=" + topRecent.isFavorite
            }
            recentLocations.removeAt(from)
            recentLocations.add(0, recentLocationId)
        }
    }

    /**
     * Removes the id from both collections. Removal takes one occurrence first and then any
     * remaining copies, and the recents flag is set when started.
     */
    fun removeRecent(locationId: String) {
        checkThread()
        Log2.logDebug("LocationManager", "removeRecent: $locationId")
        if (Flags.extraFlag) {
            check(recentLocations.contains(locationId)) { "Recent NOT found $locationId" }
            check(recentLocationMap.containsKey(locationId)) { "Recent NOT found in Map $locationId" }
        }
        recentLocations.remove(locationId)
        if (Flags.extraFlag) {
            if (recentLocations.contains(locationId)) Log2.logSevere("Location was NOT removed $locationId")
        }
        if (recentLocations.contains(locationId)) {
            recentLocations.removeAll(StringMatchPredicate(locationId))
        }
        recentLocationMap.remove(locationId)
        if (started) requirePendingEvent().setRecents(true)
    }

    /**
     * Returns the pending change event, creating it if needed.
     */
    fun requirePendingEvent(): LocationFlags2 {
        // Creates the event lazily, once per batch, and marks the repository dirty only at
        // creation. Throws if called before start.
        checkThread()
        check(started)
        var event = pendingEvent
        if (event == null) {
            repository.markDirty()
            event = LocationFlags2()
            pendingEvent = event
        }
        return event
    }

    /**
     * The stored locations are in the collection: the changes they made are told to the listeners.
     */
    fun onLoadFinish() {
        // Sends whatever flags the load gathered as one event.
        checkThread()
        flushPendingEvent()
    }

    val provider: LocationMapLoader
        get() {
            // Runs SystemUtils.processQueue on every access before returning the lazily created
            // loader.
            SystemUtils.processQueue()
            var result = mapLoader
            if (result == null) {
                result = LocationMapLoader(this)
                mapLoader = result
            }
            return result
        }

    fun useDefaultLocation() {
        // Points the geo source at a fixed default id, whose info must already be in the
        // collection, and copies that info's coordinates.
        val id = LocationIds.normalizeId("2640729")
        ipLocationSource.setLocationId(id)
        val serverInfo = LocationInfoCollection.requireInfo(id).serverInfo
        val point = serverInfo.getEarthPosition()
        ipLocationSource.setCoordinates(point.latitude, point.longitude)
        ipLocationSource.fireChanges()

        // Turns geo tracking off and clears the fixed home, so resolveId("#home") falls back to
        // the IP-detected id or the default. Home is selected without touching recents, and then
        // everything is flushed.
        setEnabled(false)
        setFixedHomeId(null)
        selectLocationId("#home", true)
        flushPendingEvent()
    }

    fun getServerLandscapeIdFor(locationId: String?): String? {
        // Null input gives null. An id with no known info is reported, with the id attached, and
        // also gives null.
        checkThread()
        if (locationId == null) return null
        val info = LocationInfoCollection.findInfo(resolveId(locationId))
        if (info == null) {
            ErrorReporter.setString("locationId", locationId)
            ErrorReporter.recordException(IllegalStateException("location not found for id"))
            return null
        }
        return info.serverLandscapeId
    }

    fun getRequestValue(locationId: String?, requestId: String): String? {
        checkThread()
        // Looks up the location's server info for a provider id and falls back to the service
        // default for the request kind.
        val serverLandscapeId = checkNotNull(getServerLandscapeIdFor(locationId))

        val info = LocationInfoCollection.requireInfo(serverLandscapeId)

        val map = info.serverInfo
        val result = map.getProviderId(requestId)
        return if (result == null) WeatherServices.getDefaultValue(requestId) else result
    }

    val homeId: String
        get() {
            checkThread()
            // Always yields a non-null id, since resolveId ends with a default for "#home".
            return checkNotNull(resolveId("#home"))
        }

    /**
     * Resolves id taking into account the #home location.
     * For #home returns the geo-location id if enabled, then the fixed home id,
     * then the IP detected id, then the default home id.
     */
    fun resolveId(id: String?): String? {
        checkThread()
        // Example: with tracking off, no fixed home and no IP result, "#home" resolves to the
        // default id. Any other id is only normalized.
        if (id == null) return null
        if ("#home" == id) {
            if (isEnabled()) {
                val homeId = ipLocationSource.locationId
                if (homeId != null) return homeId
            }
            if (null != fixedHomeId) {
                return fixedHomeId
            }
            val ipInfo = ipLocationInfo
            if (null != ipInfo) {
                val homeId = ipInfo.locationId
                if (null != homeId) return homeId
            }
            return LocationIds.normalizeId("2640729")
        }
        return LocationIds.normalizeId(id)
    }

    fun getWeatherValue(locationId: String?, requestId: String): String? {
        checkThread()
        // Fallback chain: the location's own value, then the globally selected provider, then the
        // server info's provider id, then a region-specific forecast default, then the service
        // default.
        val id = checkNotNull(resolveId(locationId))
        val info = LocationInfoCollection.requireInfo(id)

        // getInfoValue may already fill in the service default when the forecast helper has a
        // default provider, and then the later steps are skipped.
        var result: String? = getInfoValue(locationId, requestId)
        if (null == result) result = WeatherServices.getSelectedProviderId(requestId)
        if (null == result) result = info.serverInfo.getProviderId(requestId)

        if (null == result && "forecast" == requestId && info.isSpecialRegion()) {
            result = WeatherServices.forecastHelper.defaultForecastValue
        }

        // last resort
        if (null == result) result = WeatherServices.getDefaultValue(requestId)

        // a workaround
        return if ("forecast" == requestId && "nws" == result && !info.isSpecialRegion()) "yrno" else result
    }

    /**
     * Selects home first without adding it to recents, then fixes home to this info.
     * setFixedHomeId moves any previous fixed home into recents.
     */
    fun setHomeInfo(info: LocationInfo) {
        checkThread()
        val id = info.serverLandscapeIdRaw
        selectLocationId("#home", true)
        setFixedHomeId(id)
    }

    fun selectLocation(id: String) {
        checkThread()
        selectLocationId(id, false)
    }

    fun selectLocationId(id: String, skipRecents: Boolean) {
        // Returns early when the id is already selected. Otherwise, unless skipRecents is set, the
        // resolved id must have the "gn:" prefix and a known info before it is added to recents
        // (trimmed to 70). The stored selection keeps the unresolved id.
        checkThread()
        Log2.logDebug("LocationManager", "selectLocation: id=$id, sr=$skipRecents")
        if (selectedId == id) return
        val resolvedId = resolveId(id)
        if (resolvedId != null && !skipRecents) {
            check(resolvedId.startsWith("gn:")) { "gn missing, id=$resolvedId" }
            if ("#home" == id) {
                val cause = IllegalStateException("Home location not allowed in recents")
                if (Flags.extraFlag) throw cause
                ErrorReporter.recordException(cause)
            }

            // now checking the info
            val info = LocationInfoCollection.findInfo(resolvedId)
            // Missing info either throws or is reported, depending on Flags.verboseLogEnabled.
            // When it is reported, the method returns and the selection does not change.
            if (info == null) {
                ErrorReporter.setString("id", id)
                val cause = IllegalStateException("info missing")
                if (Flags.verboseLogEnabled) throw cause
                ErrorReporter.recordException(cause)
                return
            }
            addRecentTrimmed(id)
        }
        selectedId = id
        // Before start the selection changes silently.
        if (started) requirePendingEvent().setSelection(true)
    }

    /**
     * Changes favorite status of the recent location.
     * The location is moved right after the last favorite, or to the top if there are no favorites.
     * @param locationId
     * @param fav
     */
    fun setFavorite(locationId: String, fav: Boolean) {
        // The state must actually change, or the check throws. The entry is removed and reinserted
        // after the last remaining favorite. The flag set is the selection one, not the recents
        // one.
        checkThread()
        Log2.logDebug("LocationManager", "setFavorite: $locationId, $fav")
        if ("#home" == locationId) throw RuntimeException("Home location not allowed in favorites")
        val id = checkNotNull(resolveId(locationId))
        check(id.startsWith("gn:")) { "gn missing, id=$locationId" }
        if (id == "") {
            ErrorReporter.recordException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) throw RuntimeException("unknown location id: $id")
        val recent = checkNotNull(recentLocationMap[id])
        check(!(recent.isFavorite == fav)) { "Location is already in state isFavorite=$fav" }
        recent.isFavorite = fav
        recentLocations.remove(id)
        var position = -1
        val iter = recentLocations.listIterator(recentLocations.size)

        // finding index of the last favorite
        while (iter.hasPrevious()) {
            val location = iter.previous()
            val locationRecent = recentLocationMap[location]
            if (locationRecent != null && locationRecent.isFavorite) {
                // After previous(), nextIndex() is the index of the element just returned, which
                // is the last favorite.
                position = iter.nextIndex()
                break
            }
        }
        // inserting right after the last favorite, or to the top if there are none
        if (position >= 0) position++ else position = 0
        val contains = recentLocations.contains(locationId)
        check(!(Flags.extraFlag && contains)) { "Duplicate location $locationId" }
        if (!contains) recentLocations.add(position, id)
        if (started) requirePendingEvent().setSelection(true)
    }

    fun setFixedHomeId(id: String?) {
        // Logs the caller's stack, then does nothing if the id is unchanged. Replacing one fixed
        // home with another moves the old one into recents and sets all flags. Any real change
        // marks home.
        checkThread()
        Log2.info("fixedHomeId=$id, stack...\n" + RuntimeException().stackTraceToString())
        if (fixedHomeId == id) return
        if (id == null) {
            ErrorReporter.recordException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val previousFixedHomeId = currentFixedHomeId
        currentFixedHomeId = id
        if (id != null && previousFixedHomeId != null) {
            addRecent(previousFixedHomeId)
            if (started) requirePendingEvent().setAll(true)
        }
        if (started) requirePendingEvent().home = true
    }

    fun setEnabled(enabled2: Boolean) {
        // Before start only the value is stored; the updateTracking call in start applies it
        // later.
        checkThread()
        if (enabled == enabled2) return
        enabled = enabled2
        if (started) {
            requirePendingEvent().home = true
            updateTracking()
        }
    }

    /**
     * Uses the given info as the home location, selecting home.
     */
    fun setAutoHomeInfo(info: LocationInfo?) {
        // The info is marked auto. When its server info names a city, the landscape change below
        // goes to the city's info instead. The fixed home is still the original info's raw id. A
        // null info only selects home.
        checkThread()
        if (info != null) {
            info.setAuto(true)
            val id = info.serverLandscapeIdRaw
            val serverInfo = info.serverInfo
            var homeInfo: LocationInfo = info
            if (serverInfo.hasCity()) {
                val redirectId = checkNotNull(serverInfo.getCity())
                homeInfo = LocationInfoCollection.requireInfo(redirectId)
            }
            // A landscape id other than this one is replaced by "#global"; this one is kept.
            if ("com.yowindow.village" != homeInfo.getLandscapeId()) {
                homeInfo.setLandscapeId("#global")
            }
            setFixedHomeId(id)
        }
        selectLocationId("#home", true)
    }

    /**
     * Inserts location id at the given position, but not above the favorites.
     * Appends it if the position is past the end.
     */
    fun addRecent(position: Int, id: String) {
        // A favorite already in the list stays where it is. Any other existing entry is removed
        // first, so positions count the list without it. This overload sets no pending flag.
        Log2.logDebug("LocationManager", "addRecent: pos=$position, $id")
        checkThread()
        checkLocationId(id)
        val hasRecent: Boolean = recentLocationMap.containsKey(id)
        if (hasRecent) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) return
            recentLocations.remove(id)
        }

        // finding index of the last favorite
        var favoriteIndex = -1
        val iter = recentLocations.listIterator(recentLocations.size)
        while (iter.hasPrevious()) {
            val location = iter.previous()
            val locationRecent = recentLocationMap[location]
            if (locationRecent != null && locationRecent.isFavorite) {
                favoriteIndex = iter.nextIndex()
                break
            }
        }
        var targetPosition = position
        // Example: favorites at 0 and 1 and position 0 gives target 2. With 5 entries, position 7
        // is past the end and gives -1, which appends.
        if (targetPosition <= favoriteIndex) targetPosition = favoriteIndex + 1
        val insertIndex = if (targetPosition <= recentLocations.size - 1) targetPosition else -1

        if (Flags.extraFlag) check(!(recentLocations.contains(id))) { "Duplicate location id=$id" }
        Log2.logDebug("LocationManager", "addRecent: inserting to pos=$insertIndex")
        if (!recentLocations.contains(id)) {
            if (insertIndex < 0) recentLocations.add(id) else recentLocations.add(insertIndex, id)
        }
        if (!hasRecent) recentLocationMap[id] = RecentLocation()

        // data structure integrity
        if (Flags.extraFlag) check((recentLocations.contains(id) && recentLocationMap.containsKey(id))) { "Inconsistent recent location collection state" }
    }

    fun setDetectingByIp(flag: Boolean) {
        // Also gates checkThread, and passes the same flag to the IP result's checks, the geo
        // source's debug mode and the repository's validation.
        detectingByIp = flag
        ipLocationInfo?.setCheckEnabled(flag)
        ipLocationSource.setDebugMode(flag)
        repository.validationEnabled = flag
    }

    /**
     * Adds location id right after the last favorite, or to the top if there are no favorites.
     * If location is already present it is moved.
     * @param id
     */
    fun addRecent(id: String) {
        // Example: [A*, B, C] with addRecent(C) removes C, finds the last favorite at 0 and
        // inserts at 1, giving [A*, C, B]. A new id also gets a non-favorite map entry.
        checkThread()
        Log2.logDebug("LocationManager", "addRecent: $id")
        checkLocationId(id)
        val hasRecent: Boolean = recentLocationMap.containsKey(id)
        if (hasRecent) {
            val recent = checkNotNull(recentLocationMap[id])
            if (recent.isFavorite) {
                // favorites keep their place
                return
            }
            recentLocations.remove(id)
        }

        // finding the last favorite
        // to insert to position 0 if there are no favorites
        var position = -1
        val iter = recentLocations.listIterator(recentLocations.size)
        while (iter.hasPrevious()) {
            val location = iter.previous()
            val locationRecent = recentLocationMap[location]
            if (locationRecent != null && locationRecent.isFavorite) {
                position = iter.nextIndex()
                break
            }
        }
        if (position >= 0) position++ else position = 0

        if (Flags.extraFlag) check(!(recentLocations.contains(id))) { "Duplicate location id=$id" }
        if (!recentLocations.contains(id)) recentLocations.add(position, id)
        if (!hasRecent) recentLocationMap[id] = RecentLocation()

        // data structure integrity
        if (Flags.extraFlag) check((recentLocations.contains(id) && recentLocationMap.containsKey(id))) { "Inconsistent recent location collection state" }
        if (started) requirePendingEvent().setRecents(true)
    }

    fun addRecentTrimmed(id: String) {
        checkThread()
        // The alias is rejected by a throw or an error report, depending on Flags.extraFlag.
        // Otherwise the id is added and the list is trimmed to 70.
        if ("#home" == id) {
            val cause = IllegalStateException("Home location not allowed in recents")
            if (Flags.extraFlag) throw cause
            ErrorReporter.recordException(cause)
            return
        }
        addRecent(id)
        trimRecentLocations()
    }

    fun addRecents(ids: List<String>, areFavorites: Boolean) {
        // Bulk load into empty collections only, in the given order and with one favorite flag for
        // all. Duplicate ids in the input are skipped, or throw when Flags.extraFlag is set. Flags
        // are set only when at least one id was passed.
        checkThread()
        Log2.logDebug("LocationManager", "addRecents: " + ids.size)
        check(recentLocations.isEmpty() && recentLocationMap.isEmpty()) { "Recents NOT empty" }
        for (id in ids) {
            if (recentLocations.contains(id)) {
                check(!Flags.extraFlag) { "Duplicate location $id" }
            } else {
                val recentLocationInfo = recentLocationMap[id]
                if (recentLocationInfo == null) {
                    recentLocations.add(id)
                    recentLocationMap[id] = RecentLocation(areFavorites)
                } else {
                    ErrorReporter.setString("id", id)
                    ErrorReporter.recordException(IllegalStateException("Location is already added"))
                }
            }
        }
        if (0 != ids.size) notifyUpdated()
    }

    fun setRadius(value: Long) {
        // Sets no event; the new value is used the next time searchVisitedLocations compares a
        // distance.
        checkThread()
        if (radius == value) return
        radius = value
    }

    fun flushPendingEvent(): Boolean {
        checkThread()
        val event = pendingEvent
        if (null != event) {
            // Cleared before dispatch, so a listener that changes state starts a new pending event
            // rather than adding to the one being sent. Returns whether an event was sent.
            pendingEvent = null
            dispatchEvent(event)
            return true
        }
        return false
    }

    fun start() {
        // started is set first so that the following steps may call requirePendingEvent. Demo
        // locations are loaded when the repository reports restored, and then tracking is applied
        // for the current enabled state.
        started = true
        checkThread()
        setDetectingByIp(true)
        repository.startListening()
        geoLocations.startListening()
        if (repository.restored) loadDemoLocations()
        updateTracking()
        val minuteTimer = MinuteTimer(60000L)
        minuteTimer.start()
        timer = minuteTimer
    }

    fun startIpDetection(): LocationInfoDownloadTask {
        // Requires start and no known IP result. The task's outcome is handled by
        // ipLocationTaskListener, and the task is stored for isIpLocationRunning.
        checkThread()
        check(started)
        check(ipLocationInfo == null) { "ipLocationInfo is already known" }
        val request = Location3("auto")
        request.displayName = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request)
        task.setName("IpLocationDetectTask")
        task.onFinishSignal.addListener(ipLocationTaskListener)
        task.start()
        ipLocationTask = task
        return task
    }

    /**
     * Removes all recents.
     */
    fun clearRecents() {
        // Empties both collections together, and sets all flags if started.
        checkThread()
        recentLocations.clear()
        recentLocationMap.clear()
        notifyUpdated()
    }

    fun swapRecents(fromLocationId: String, toLocationId: String) {
        // Exchanges the positions of two resolved ids: [A, B, C] with swapRecents(A, C) becomes
        // [C, B, A]. The alias is rejected, and favorite order is not checked.
        Log2.logDebug("LocationManager", "swapRecents: $fromLocationId <=> $toLocationId")
        if ("#home" == fromLocationId) throw RuntimeException("Home location not")
        if ("#home" == toLocationId) throw RuntimeException("Home location not")
        val fromId = checkNotNull(resolveId(fromLocationId))
        val toId = checkNotNull(resolveId(toLocationId))
        val fromIndex = recentLocations.indexOf(fromId)
        val toIndex = recentLocations.indexOf(toId)
        Log2.logDebug("LocationManager", "swapRecents: from $fromIndex, to $toIndex")
        recentLocations[fromIndex] = toId
        recentLocations[toIndex] = fromId
        if (started) requirePendingEvent().setSelection(true)
    }

    fun createRequest(id: String?, requestId: String?): WeatherRequest {
        // Same as createRequestWithValue with no explicit provider.
        checkThread()
        return createRequestWithValue(id, requestId, null)
    }

    fun createRequestWithValue(locationId: String?, requestId: String?, provider: String?): WeatherRequest {
        checkThread()
        // Rejects a null id, an id that is empty once its prefix is stripped, a null request kind,
        // and any kind other than current, forecast or nowcasting.
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        if ("" == LocationIds.stripIdPrefix(locationId)) throw IllegalArgumentException("locationId is an empty string")
        if (requestId == null) throw IllegalArgumentException("requestId is null")
        require("current" == requestId || "forecast" == requestId || "nowcasting" == requestId) { "Unexpected requestId=$requestId" }
        val id = checkNotNull(resolveId(locationId))
        // An explicit provider overrides both the request value and the provider id. Without one
        // they come from getWeatherValue and getInfoValue.
        val value = provider ?: getWeatherValue(locationId, requestId)
        val r = WeatherRequest(id, requestId, value)
        r.setProviderId(if (provider != null) provider else getInfoValue(locationId, requestId))
        // Current-weather requests get an empty extras map and the station id of the location's
        // info, which may be null.
        if ("current" == requestId) {
            val stationMap = HashMap<String, String?>()
            r.extras = stationMap
            val serverLandscapeId = checkNotNull(getServerLandscapeIdFor(id))
            val info = LocationInfoCollection.requireInfo(serverLandscapeId)

            val station = info.getStation()
            r.setStationId(if (station != null) station.getId() else null)
        }
        return r
    }

    fun preloadWeather(id: String?, requestId: String?) {
        checkThread()
        val request = createRequest(id, requestId)
        // Fire-and-forget request with no listener.
        WeatherServices.requestWeather(request, null)
    }

    fun findBestWeather(cached: Boolean, requestId: String, callback: WeatherCacheRecord.Listener) {
        checkThread()
        val geoLocations = checkNotNull(this.geoLocations)
        val ipids = geoLocations.visitedLocationIds
        // With no visited geo-locations, only the resolved home is asked for weather.
        if (0 == ipids.size) {
            // obtaining just the home info
            val request = createRequest(homeId, requestId)
            if (verbose) Log2.info(
                "No geo-locations found, looking for resolved home weather, request...\n$request"
            )
            WeatherServices.requestWeather(request, HomeResolveListener(callback))
            return
        }
        if (verbose) Log2.info("Start searching for best weather in visited geo-locations, requestId=$requestId...")
        // searching for the best available weather record going back from the last to the first found geo-location
        searchVisitedLocations(cached, requestId, ipids.size - 1, ResolveListener(callback))
    }

    fun getInfoValue(locationId: String?, requestId: String): String? {
        checkThread()
        // Returns null when the location is unknown.
        val info = LocationInfoCollection.findInfo(getServerLandscapeIdFor(locationId))
        if (info != null) {
            // For current weather at "#home" with a station, the info's value is returned as is,
            // skipping the default and the substitution below.
            if (locationId == "#home" && requestId == "current" && info.getStation() != null) {
                return info.getProviderIdFor("current")
            }
            var value = info.getProviderIdFor(requestId)
            if (value == null && WeatherServices.forecastHelper.hasDefaultProvider(requestId)) {
                value = WeatherServices.getDefaultValue(requestId)
            }
            // Same forecast substitution as in getWeatherValue, applied outside special regions.
            return if ("forecast" == requestId && "nws" == value && !info.isSpecialRegion()) "yrno" else value
        }
        return null
    }

    /**
     * The id of the station the location's weather of the request comes from; only current weather
     * has one.
     */
    fun getStationId(locationId: String?, requestId: String): String? {
        checkThread()
        if ("current" != requestId) return null
        // An unknown location also gives null, after getServerLandscapeIdFor reports it.
        val info = LocationInfoCollection.findInfo(getServerLandscapeIdFor(locationId)) ?: return null
        return info.getStation()?.getId()
    }

    fun getGeoLocationId(): String? {
        checkThread()
        // The geo source's id, whether or not tracking is enabled.
        return ipLocationSource.locationId
    }

    /**
     * One per recent id, holding only its favorite flag; the position lives in recentLocations.
     */
    class RecentLocation(var isFavorite: Boolean = false)

    companion object {
        @JvmField
        var verbose = false

        fun formatCoordinate(value: Double): String? {
            // NaN gives null; other values are formatted with five decimals.
            return if (value.isNaN()) null else PlatformUtils.formatDouble(value, "%.5f")
        }

        fun formatLatitude(lat: Double): String? {
            // Applies Kotlin's remainder first, which keeps the sign: 45.5 stays 45.5 and -100.0
            // becomes -10.0.
            return formatCoordinate(lat % 90)
        }

        fun formatLongitude(lng: Double): String? {
            // Same remainder step with 180: 190.0 becomes 10.0 before formatting.
            return formatCoordinate(lng % 180)
        }
    }
}
