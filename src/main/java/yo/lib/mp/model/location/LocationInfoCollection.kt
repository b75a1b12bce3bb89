/*
 * Keeps one process-wide, insertion-ordered map of LocationInfo objects and turns their individual
 * change deltas into grouped collection changes. addInfo subscribes deltaListener to each stored
 * info. Each delta that info emits is appended to deltaAccumulator, and the ScheduledTask
 * dispatcher is resumed; its notifier calls dispatchChanges. dispatchChanges publishes everything
 * collected so far as one LocationInfoCollectionChange on changeEvent. Adding and removing fire
 * infoAddedEvent and infoRemovedEvent directly, outside that batching. Every accessor first calls
 * validate, which does nothing unless setDebug(true) was called.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.location.LocationRequest2 as LocationInfoDelta
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.Task2
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.util.UrlProcessor

object LocationInfoCollection {
    /**
     * A LinkedHashMap, so getInfos and toString iterate in the order infos were added.
     */
    private val infos: MutableMap<String, LocationInfo> = LinkedHashMap()
    private var debug = false
    var changeEvent = Signal<Event>()
        private set
    @JvmField
    var infoAddedEvent = Signal<LocationInfo>()
    @JvmField
    var infoRemovedEvent = Signal<LocationInfo>()

    class LocationInfoCollectionChange(
            val infoDeltas: List<LocationInfoDelta>
    ) {
        override fun toString(): String {
            return infoDeltas.fold ("LocationInfoCollection\n") { string, request -> string + request + "\n" }
        }
    }

    private val notifier = object : Task2 {
            override fun run() {
                dispatchChanges()
            }
        }

    val dispatcher = ScheduledTask(notifier, LocationInfoCollection::class.simpleName!!, PlatformUtils.getSharedFactory())


    /**
     * Deltas received since the last dispatch.
     */
    internal var deltaAccumulator: MutableList<LocationInfoDelta> = ArrayList()

    init {
        validate()
    }

    private val deltaListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            validate()
            // The casts expect every event from an info's observers to be a DeltaEvent carrying a
            // LocationRequest2; any other event throws ClassCastException.
            val delta = (e as DeltaEvent).delta as LocationInfoDelta
            deltaAccumulator.add(delta)
            dispatcher.resume()
        }
    }


    @JvmStatic
    fun dispatchChanges(): Unit {
        validate()
        // The change takes the current list and a new list is installed before dispatching. Deltas
        // raised by listeners during the dispatch therefore go into the next change. With nothing
        // accumulated, an empty change is still dispatched.
        var delta = LocationInfoCollectionChange(deltaAccumulator)
        deltaAccumulator = mutableListOf()
        changeEvent.dispatch(DeltaEvent("change", delta))
    }

    internal fun validate(): Unit {
        if (!debug) {
            return
        }
        PlatformUtils.getSharedFactory().prepare()
    }

    /**
     * Built from a fresh set of normalized keys, so two keys that normalize to the same id appear
     * once.
     */
    @JvmStatic
    val locationIds: Set<String>
        get() {
            validate()
            val result = HashSet<String>()
            for (id in getInfos().keys) {
                result.add(LocationIds.normalizeId(id))
            }
            return result
        }

    /**
     * Throws IllegalStateException when findInfo returns null.
     */
    @JvmStatic
    fun requireInfo(id: String): LocationInfo = checkNotNull(findInfo(id))

    /**
     * Returns the live map, so callers that write to it bypass listener registration and the
     * added/removed events.
     */
    @JvmStatic
    fun getInfos(): MutableMap<String, LocationInfo> {
        validate()
        return infos
    }

    @JvmStatic
    fun findInfo(id: String?): LocationInfo? {
        validate()
        if (id == null) {
            return null
        }
        // A null id gives null; otherwise the id is looked up after stripIdPrefix.
        return getInfos()[LocationIds.stripIdPrefix(id)]
    }

    fun addInfo (info: LocationInfo?): Unit {
        validate()
        checkNotNull(info) { "info is null" }
        var id = info.serverLandscapeIdRaw
        // Only a leading "gn:" is removed, so "gn:123" is stored under "123".
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        val serverInfo = info.serverInfo
        // A location that names a city can only be added after that city's info is stored.
        // Otherwise the ids go to Crashlytics and the call throws before anything is stored.
        if (serverInfo.hasCity()) {
            val cityId = LocationIds.normalizeNullableId(serverInfo.getCity())
            if (findInfo(cityId) == null) {
                Crashlytics.setString("locationId", info.serverLandscapeIdRaw)
                Crashlytics.setString("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        // An existing entry with the same id is replaced.
        getInfos()[id] = info
        info.observers.addListener(deltaListener)
        infoAddedEvent.dispatch(info)
    }

    fun removeInfo(info: LocationInfo): Unit {
        validate()
        val id = LocationIds.stripIdPrefix(checkNotNull(info.serverLandscapeIdRaw))
        // The listener is removed even if no entry is found; the removal event fires only when one
        // existed.
        info.observers.removeListener(deltaListener)
        val found = getInfos().remove(id)
        Log2.logDebug("LocationInfoCollection", "remove ${info.serverLandscapeIdRaw} success ${found != null}")
        if (found == null) {
            return
        }
        infoRemovedEvent.dispatch(info)
    }

    fun setDebug(value: Boolean): Unit {
        debug = value
    }

    override fun toString(): String {
        validate()
        return getInfos().entries.fold("") {
            previous, entry ->
            var id = LocationIds.normalizeId(entry.key)
            var info = entry.value
            previous + """
    ${id}, ${info.nameOrServerName}
    ${UrlProcessor.instance.escape(info.toString())}


    """.trimIndent()
        }
    }
}
