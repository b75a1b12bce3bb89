/*
 * Keeps the location database in step with the in-memory location model, and converts the
 * manager's settings and recent-location list to and from JSON. Listeners added by startListening,
 * and calls to markDirty, queue ids to upsert, ids to delete and a dirty flag, then resume the
 * validator, which is the only caller of startWrite. startWrite turns the queues into one
 * WriteTask that runs a single database transaction on a ThreadedTask, and onWriteFinish starts
 * another write when changes arrived during the last one. The completion task spans that whole
 * chain of writes. buildJson writes the settings and the recent list, and readJson restores the
 * recent list first and then the settings.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.res.db.local.access.DatabaseHolder
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.json.JsonValues
import rs.lib.mp.task.ListenerTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.ThreadedTask

class LocationRepository(val locationManager: LocationManager2) {
    companion object {
    }



    /**
     * Ids whose current info must be written to the location table; filled by add and change
     * events, and cleared each time a write task is built.
     */
    private var addedIds = mutableListOf<String>()
    /**
     * Ids whose rows must be deleted; markRemoved also takes the id out of addedIds so the same
     * queue does not both delete and rewrite it.
     */
    private var removedIds = mutableListOf<String>()
    /**
     * The write in flight; it is non-null from startWrite until onWriteFinish finds nothing
     * queued, and while it is set no second write is started.
     */
    private var writeTask: Task2? = null
    /**
     * Set by markDirty when the settings or recent-location JSON under the "location" key must be
     * rebuilt and stored.
     */
    private var dirty = false
    var restored = false
    var validationEnabled = false
    private var listening = false
    val completion = ListenerTask()

    /**
     * The prepare call runs only when validationEnabled is set; every entry point that touches the
     * queues or the JSON calls this first.
     */
    private fun checkDebugState() {
        if (validationEnabled) {
            PlatformUtils.getSharedFactory().prepare()
        }
    }

    private fun startWrite() {
        checkDebugState()
        check(locationManager.isStarted())
        // A write is already running, so return; anything queued meanwhile is picked up by
        // onWriteFinish when that write ends.
        if (writeTask != null) return
        // completion stays open across chained writes and is only marked done when a write
        // finishes with no changes queued.
        val task = createWriteTask() ?: return
        completion.start()
        writeTask = task
        task.start()
    }

    /**
     * Every mark* method and markDirty resumes this task instead of writing directly, and running
     * it calls startWrite.
     */
    private val validator = ScheduledTask(object : rs.lib.mp.Task2 {
        override fun run() = startWrite()
    }, "LocationRepository.validate")

    data class LocationInfoParcel(val id: String, val json: String) {
        companion object ParcelCompanion {
            /**
             * Serializes each id's current info to JSON when the task is built, so the background
             * write only handles plain strings and not live model objects.
             */
            fun fromIds(ids: List<String>) = ids.map { LocationInfoParcel(it, LocationInfoCollection.requireInfo(it).toJson()) }
        }
    }

    /**
     * Holds a snapshot of the queues taken by createWriteTask; a null upserts or locationJson
     * means that part is skipped.
     */
    private inner class WriteTask(private val upserts: List<LocationInfoParcel>?, private val deleteList: List<String>, private val locationJson: String?) : ThreadedTask() {
        override fun doRun() {
            val count = upserts?.size
            Log2.logDebug("LocationRepository", "LocationRepository.WriteTask() start, count=${count}")
            DatabaseHolder.getDatabase().apply {
                // Deletes, inserts and the settings row commit or roll back together, and a
                // rollback is only reported, so the model keeps its state even if the write is
                // lost.
                transaction {
                    afterRollback {
                        Crashlytics.recordException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
                    }
                    afterCommit {}

                    // Deletes run before inserts, so an id that was removed and then changed again
                    // before the snapshot is in both lists and ends up written with its new JSON.
                    for (id in deleteList) {
                        locationQueries.delete(id)
                    }

                    if (upserts != null) {
                        for (it in upserts) {
                            Log2.info("writing location to db, id=${it.id}, json...\n${it.json}")
                            locationQueries.insert(it.id, it.json)
                        }
                    }

                    // The whole settings and recent-list document is kept as one row under the
                    // "location" key.
                    if (locationJson != null) {
                        jsonMapQueries.insert("location", locationJson)
                    }
                }
            }
        }
    }

    /**
     * Returns null when no id is queued and dirty is false; otherwise it clears the queues, so
     * later events fill new lists while the task uses the old ones.
     */
    private fun createWriteTask(): WriteTask? {
        check(locationManager.isStarted())

        var needWrite = !removedIds.isEmpty()

        var upserts: List<LocationInfoParcel>? = null
        if (!addedIds.isEmpty()) {
            upserts = LocationInfoParcel.fromIds(addedIds)
            needWrite = true
        }

        var locationJson: String? = null
        if (dirty) {
            locationJson = buildJson()
            needWrite = true
        }

        if (!needWrite) return null
        // The old removedIds list is passed to the task by reference before the field is replaced,
        // so later calls to markRemoved cannot change what this task deletes.
        val deleteIds = removedIds
        addedIds = mutableListOf()
        removedIds = mutableListOf()
        dirty = false
        val task = WriteTask(upserts, deleteIds, locationJson)
        task.setName("LocationRepository.write")
        // onWriteFinish removes itself from the task again, so each task keeps the listener only
        // for its own run.
        task.onFinishSignal.addListener(onWriteFinish)
        return task
    }


    /**
     * Runs when a write ends; it either starts the next write from the changes queued meanwhile or
     * clears writeTask and marks completion done.
     */
    private val onWriteFinish = object : EventListener<Event> {

        override fun onEvent(e: Event?) {
            checkDebugState()
            // writeTask must still point at the task that just finished, because startWrite
            // refuses to start another one while it is set.
            val task = writeTask ?: throw IllegalStateException("Required value was null.")
            task.onFinishSignal.removeListener(this)
            // Changes were queued while the previous write was running
            if (!addedIds.isEmpty() || !removedIds.isEmpty() || dirty) {
                Log2.logDebug("LocationRepository", "restarting write task ...")

                // createWriteTask takes the queued ids and the dirty flag in the same way
                // startWrite does, so completion stays open across this second write.
                val writeTask = createWriteTask()
                if (writeTask != null) {
                    addedIds = mutableListOf()
                    this@LocationRepository.writeTask = writeTask
                    writeTask.start()
                }
            } else {
                this@LocationRepository.writeTask = null
                completion.done()
            }
        }

    }

    /**
     * Queues a newly added location for insert; unlike markChanged, it does not check whether the
     * id is already queued.
     */
    private fun addLocation(info: LocationInfo) {
        checkDebugState()
        addedIds.add(info.serverLandscapeIdRaw)
        validator.resume()
    }

    private fun changeLocation(info: LocationInfo) {
        checkDebugState()
        Log2.logDebug("LocationRepository", "onLocationInfoChanged: ${info.serverLandscapeIdRaw}")
        markChanged(info.serverLandscapeIdRaw)
    }

    private fun removeLocation(info: LocationInfo) {
        checkDebugState()
        Log2.logDebug("LocationRepository", "onLocationInfoRemoved: ${info.serverLandscapeIdRaw}")
        markRemoved(info.serverLandscapeIdRaw)
    }

    /**
     * If an id is changed, then removed, then changed again before a write, it ends up in both
     * lists, and the delete-before-insert order in WriteTask keeps the last state.
     */
    private fun markRemoved(id: String) {
        if (!removedIds.contains(id)) {
            removedIds.add(id) // it might be added before with markChanged(), but it should still be removed
        }
        addedIds.remove(id)
        validator.resume()
    }

    private fun markChanged(id: String) {
        if (!addedIds.contains(id)) {
            addedIds.add(id)
        }
        validator.resume()
    }

    /**
     * Requires a started manager and can be called only once; a second call fails the listening
     * check.
     */
    fun startListening() {
        check(!listening) { "Already listening to model" }
        check(locationManager.isStarted())
        LocationInfoCollection.infoAddedEvent.addListener(object : EventListener<LocationInfo> {
            override fun onEvent(e: LocationInfo?) {
                addLocation(checkNotNull(e))
            }
        })
        LocationInfoCollection.infoRemovedEvent.addListener(object : EventListener<LocationInfo> {
            override fun onEvent(e: LocationInfo?) {
                removeLocation(checkNotNull(e))
            }
        })
        LocationInfoCollection.changeEvent.addListener(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // A change event can carry several deltas, and each changed id is looked up and
                // queued for rewrite; requireInfo is used because a changed id is expected to
                // still exist.
                val delta = (e as DeltaEvent).delta as LocationInfoCollection.LocationInfoCollectionChange
                for (infoDelta in delta.infoDeltas) {
                    val info = LocationInfoCollection.requireInfo(infoDelta.locationId)
                    changeLocation(info)
                }
            }
        })
        listening = true
    }

    /**
     * Writes the flat settings into parent; geoLocationEnabled is left out when false, and
     * ipLocation only appears when an IP location is known.
     */
    fun writeLocationSettings(parent: MutableMap<String, JsonElement>) {
        checkDebugState()
        JsonValues.putBooleanUnlessDefault(parent, "geoLocationEnabled", locationManager.isEnabled(), false)
        JsonValues.putString(parent, "homeLocationId", locationManager.fixedHomeId)
        JsonValues.putString(parent, "selectedId", locationManager.selectedId)
        var map = LinkedHashMap<String, JsonElement>()
        locationManager.ipLocationSource.fillJson(map)
        parent["geoLocation"] = JsonObject(map)
        val ipLocationInfo = locationManager.ipLocationInfo

        if (ipLocationInfo != null) {
            val ipLocationMap = LinkedHashMap<String, JsonElement>()
            ipLocationInfo.saveToJson(ipLocationMap)
            parent["ipLocation"] = JsonObject(ipLocationMap)
        }
    }

    /**
     * Writes the recent list in order, one object per id, and skips ids whose info is missing
     * while reporting them.
     */
    fun writeRecentLocations(map: MutableMap<String, JsonElement>) {
        val infoManager = this.locationManager

        Log2.logDebug("LocationManager", "writeRecentLocationsJson: ${infoManager.recentLocations.size}")
        val array = mutableListOf<JsonElement>()
        map["location"] = JsonArray(array)
        val loggedLocQuality = mutableListOf<String>()

        // favoritesIndex tracks the last favorite and recentsIndex the first non-favorite, so
        // favorites at 0 and 1 with a recent at 2 give 1 and 2, which is valid.
        var favoritesIndex = -1
        var recentsIndex = -1
        for (index in 0 until locationManager.recentLocations.size) {
            val locationId = locationManager.recentLocations[index]
            // Every id in recentLocations must have a record in recentLocationMap, or this check
            // throws.
            val record = checkNotNull(locationManager.recentLocationMap[locationId])
            val info = LocationInfoCollection.findInfo(locationId)
            if (info == null) {
                val crashlytics = Crashlytics.Companion
                crashlytics.setString("id", locationId)
                crashlytics.recordException(IllegalStateException("location info is null, save skipped"))
                continue
            }
            val item = mutableMapOf<String, JsonElement>()
            JsonValues.putString(item, "id", locationId)
            val isFavorite = record.isFavorite
            if (isFavorite) {
                favoritesIndex = index
            } else if (recentsIndex == -1) {
                recentsIndex = index
            }
            if (favoritesIndex != -1 && recentsIndex != -1) {
                if (Flags.verboseLogEnabled && favoritesIndex >= recentsIndex) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                }
                // A favorite at index 3 after a recent at index 2 gives 3 > 2, which is reported;
                // with verbose logging on, the check above throws instead.
                if (favoritesIndex > recentsIndex) {
                    val crashlytics = Crashlytics.Companion
                    crashlytics.setString("f_r", "$favoritesIndex, $recentsIndex")
                    crashlytics.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            if (record.isFavorite) JsonValues.putBooleanUnlessDefault(item, "isFavorite", true, false)
            // With extraFlag set, a repeated id in the recent list makes the save throw instead of
            // writing the id twice.
            if (Flags.extraFlag) {
                if (locationId in loggedLocQuality) {
                    throw IllegalStateException("Duplicate location $locationId")
                }
                loggedLocQuality.add(locationId)
            }
            array.add(JsonObject(item))
        }
    }

    /**
     * Produces the document that WriteTask stores under the "location" key: the settings fields at
     * the top level and the list under "recentLocations".
     */
    fun buildJson(): String {
        val json = mutableMapOf<String, JsonElement>()
        writeLocationSettings(json)
        val locationJson = mutableMapOf<String, JsonElement>()
        writeRecentLocations(locationJson)
        JsonValues.putObject(json, "recentLocations", JsonObject(locationJson))
        return JsonValues.toJsonString(JsonObject(json))
    }

    /**
     * The recent list is restored before the settings, so readSettings checks home and selected
     * ids after the recent list is rebuilt.
     */
    fun readJson(parent: JsonObject) {
        this.readRecentLocations(JsonValues.getObject(parent, "recentLocations"))
        this.readSettings(parent)
    }

    /**
     * A null json leaves every setting as it is; otherwise home is cleared first and set again
     * only if its info exists.
     */
    fun readSettings(json: JsonObject?) {
        checkDebugState()
        val root = json ?: return

        val locationManager = this.locationManager

        locationManager.setFixedHomeId(null)
        locationManager.setEnabled(JsonValues.getBooleanOr(root, "geoLocationEnabled", false))
        val geoLocation = JsonValues.getByPath(root, "geoLocation")?.jsonObject
        val lastGeoLocation = JsonValues.getByPath(root, "lastGeoLocation")?.jsonObject
        // The IP location source is loaded and fires change events only when at least one of the
        // two geo objects is present.
        if (geoLocation != null || lastGeoLocation != null) {
            locationManager.ipLocationSource.loadFromJson(geoLocation, lastGeoLocation)
            locationManager.ipLocationSource.fireChanges()
        }
        var ipLocationInfo = JsonValues.getByPath(root, "ipLocation")?.jsonObject
        if (ipLocationInfo != null) {
            var ipLoc = locationManager.ipLocationInfo
            if (ipLoc == null) {
                // Creates the IP location holder when the manager has none, so the saved data has
                // an object to load into.
                ipLoc = LocationId()
                locationManager.ipLocationInfo = ipLoc
            }
            ipLoc.loadFromJson(ipLocationInfo)
        }
        val homeId = JsonValues.getString(root, "homeLocationId")
        if (homeId != null) {
            val homeInfo = LocationInfoCollection.findInfo(homeId)
            if (homeInfo != null) {
                // A duplicate-location failure while setting home is logged and reported, and home
                // stays cleared.
                try {
                    locationManager.setFixedHomeId(homeId)
                } catch (e: DuplicateRecentLocationException) {
                    Log2.logException(e)
                    Crashlytics.recordException(e)
                }
            } else {
                Log2.logSevere("home not found in LocationInfoCollection, homeId=$homeId")
            }
        }
        var selectedId = JsonValues.getString(root, "selectedId")
        if (selectedId != null) {
            // The lookup uses the resolved id, but when it is found the raw saved value is stored;
            // if it is not found, selection falls back to the fixed home or "#home".
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            val info = LocationInfoCollection.findInfo(resolvedSelectedId)
            if (info == null) {
                Log2.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=$resolvedSelectedId")
                selectedId = locationManager.fixedHomeId ?: "#home"
            }
            locationManager.selectedId = selectedId
        }
    }

    /**
     * Replaces the recent list with at most 70 entries, and skips entries that are not objects,
     * are unknown or are duplicates, reporting each one.
     */
    fun readRecentLocations(json: JsonObject?) {
        checkDebugState()
        val root = json ?: return

        // Throws if the "location" entry is missing or is not an array.
        val array = JsonValues.getByPath(root, "location") as JsonArray

        val size = array.size
        val limit = minOf(size, 70)
        this.locationManager.recentLocations = ArrayList()
        Log2.logDebug("LocationManager", "readRecentLocationsJson: $limit")
        var unsorted = false
        var favoritesIndex = -1
        var recentsIndex = -1
        for (index in 0 until limit) {
            val element = array[index]
            if (element !is JsonObject) {
                Crashlytics.setString("ob", element.toString())
                Crashlytics.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val obj = array[index] as JsonObject
            // An entry without an id stops the whole restore with an exception instead of being
            // skipped.
            val id = JsonValues.getString(obj, "id") ?: throw NullPointerException("id is null")
            val isFavorite = JsonValues.getBooleanOr(obj, "isFavorite", false)
            // Ids are given their prefix before lookup, and any id that then does not start with
            // "gn:" fails the check.
            val normalizedId = LocationIds.ensureIdPrefix(id)
            if (LocationInfoCollection.findInfo(normalizedId) == null) {
                Log2.logSevere("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=${normalizedId}")
                Crashlytics.setString("id", normalizedId)
                Crashlytics.recordException(IllegalStateException("info missing, location restore skipped"))
                continue
            }
            check(normalizedId.startsWith("gn:")) { "gn missing, id=${normalizedId}" }
            // The check uses recentLocationMap, which is not cleared here, so an id already
            // recorded there is also skipped.
            if (this.locationManager.recentLocationMap[normalizedId] != null) {
                Crashlytics.setString("id", normalizedId)
                Crashlytics.recordException(IllegalStateException("Location is already added"))
                continue
            }
            if (isFavorite) {
                favoritesIndex = index
            } else if (recentsIndex == -1) {
                 recentsIndex = index
            }
            if (favoritesIndex != -1 && recentsIndex != -1) {
                if (Flags.verboseLogEnabled && favoritesIndex >= recentsIndex) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                }
                if (favoritesIndex > recentsIndex) {
                    val crashlytics = Crashlytics.Companion
                    crashlytics.setString("f_r", "$favoritesIndex, $recentsIndex")
                    crashlytics.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
                // Set as soon as both a favorite and a non-favorite have been seen, even if they
                // are already in order, which makes the sort below run.
                unsorted = true
            }
            this.locationManager.recentLocations.add(normalizedId)
            val recentLocation = LocationManager2.RecentLocation(isFavorite)
            this.locationManager.recentLocationMap[normalizedId] = recentLocation
        }
        // Move favorites above the other recent locations
        if (unsorted && this.locationManager.recentLocations.size > 1) {
            // The key is !isFavorite, so favorites (false) sort before recents (true), and the
            // stable sort keeps order inside each group; recent A, favorite B, recent C, favorite
            // D becomes B, D, A, C.
            this.locationManager.recentLocations.sortWith { id1, id2 ->
                (!checkNotNull(this.locationManager.recentLocationMap[id1]).isFavorite).compareTo(!checkNotNull(this.locationManager.recentLocationMap[id2]).isFavorite)
            }
        }
    }

    /**
     * Marks the settings JSON for rewrite; the next write task calls buildJson at the time it is
     * built, not at this call.
     */
    fun markDirty() {
        dirty = true
        validator.resume()
    }
}
