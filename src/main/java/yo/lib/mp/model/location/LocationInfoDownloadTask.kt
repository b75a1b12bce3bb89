/*
 * Downloads a location's details as JSON and merges them into LocationInfoCollection. doInit
 * queues the primary download. On success its "l" node is kept in primaryNode. If that node names
 * a city that is unknown or whose digest differs, a city download runs first. The city info is
 * merged or added before the primary node is applied, because addInfo rejects a location whose
 * city is missing. applyPrimaryNode then updates or creates the primary LocationInfo, flags new or
 * newer landscapes and dispatches the info and collection changes.
 */
package yo.lib.mp.model.location

import app.core.lib.model.server.ServerConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.RsError
import rs.lib.mp.download.UrlEncoder
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonValues
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.util.UrlProcessor

class LocationInfoDownloadTask(val request: Location3) : CompositeTask() {
    @JvmField
    var useCache = false

    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null

    var primaryInfo: LocationInfo? = null
        private set
    private var primaryNode: JsonObject? = null
    /**
     * Set whenever the primary download finishes, even on failure; it is reported in
     * applyPrimaryNode's exception message.
     */
    internal var primaryFinished = false

    @JvmField
    var resultValue = Double.NaN
    @JvmField
    var resultFraction = Float.NaN

    init {
        PlatformUtils.getSharedFactory().prepare()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }

    private val primaryTaskFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            var task = event.getTask() as JsonDownloadTask
            primaryFinished = true
            // A failed primary download returns silently. A successful one with null JSON is
            // recorded and then fails the JsonObject check below, which error-finishes this task.
            if (!task.isSuccess) return
            if (task.parsedJson == null) {
                Crashlytics.setBool("task.isCancelled()", task.isCancelled)
                Crashlytics.setString("task.getUri()", task.url)
                Crashlytics.recordException(IllegalStateException("task.getJson() is null, though task is success"))
            }

            val json = task.parsedJson

            if (json !is JsonObject) {
                Crashlytics.setString("text", task.jsonText)
                Crashlytics.setString("url", task.url)
                Crashlytics.recordException(IllegalStateException("Not a json object"))
                this@LocationInfoDownloadTask.errorFinish(RsError("error", LocaleStrings.get("Error"), "Not a json object"))
                return
            }

            onPrimaryTaskSuccess(json.jsonObject)
        }
    }

    private val cityTaskFinishListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task = ((e as TaskEvent).getTask()) as JsonDownloadTask
            // Cancelling the city download cancels this whole task. A failed city download returns
            // without applying the primary node, so primaryInfo stays null.
            if (task.isCancelled) {
                if (!this@LocationInfoDownloadTask.isCancelled) {
                    this@LocationInfoDownloadTask.cancel()
                }
                return
            }

            if (!task.isSuccess) return

            val node = task.parsedJson?.jsonObject
            applyCityNode(node)
        }
    }

    private fun startCityTask(cityName: String) {
        // The city request copies selected, modified and clientItem so the city URL carries the
        // same parameters as the primary one.
        val cityRequest = Location3(cityName)
        cityRequest.selected = request.selected
        cityRequest.modified = request.modified
        if (request.clientItem == null) {
            Crashlytics.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        cityRequest.clientItem = request.clientItem
        cityRequest.selected = request.selected

        var url = buildUrl(cityRequest)
        val task = JsonDownloadTask(url)
        task.setForceReload(useCache)
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.addListener(cityTaskFinishListener)

        // Added to the composite and started right away, because it is created after doInit.
        add(task)
        task.start()
        cityTask = task
    }

    internal fun applyCityNode(json: JsonObject?) {
        val locationNode = JsonValues.getObject(json, "l")

        if (json == null) {
            throw IllegalStateException("""
     locationNode is null, myCityTask.url=${cityTask?.url}, json...
     ${json}
     """.trimIndent())
        }

        // assume city info has id
        var id = LocationIds.normalizeNullableId(JsonValues.getString(locationNode, "id"))
        // An existing city info is refreshed in place; otherwise a new one is added to the
        // collection.
        var existing = LocationInfoCollection.findInfo(id)
        var info: LocationInfo
        if (existing != null) {
            info = existing
            val serverInfo = info.serverInfo
            // A missing "l" node returns here without applying the primary node.
            serverInfo.loadFromJson(locationNode ?: return)
            info.landscapeInfo.all = true
        }
        else {
            val serverInfo = Location2(locationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.addInfo(info)
        }
        // The city info is passed so the primary location can hand over its landscape id.
        applyPrimaryNode(info)
    }

    /**
     * Creates or updates the primary LocationInfo from the stored primary node.
     * A passed [cityInfo] takes over the primary landscape id when it has none.
     */
    private fun applyPrimaryNode(cityInfo: LocationInfo?) {

        // Needs primaryNode, which onPrimaryTaskSuccess stores; a null node throws.
        val node = primaryNode
        if (node == null) {
            throw IllegalStateException("myPrimaryLocationNode is null, request=${request}, myOnPrimaryTaskFinishCalled=${primaryFinished}, myPrimaryTask.isSuccess()=${primaryTask?.isSuccess ?: "null"}")
        }

        val id = LocationIds.normalizeNullableId(JsonValues.getString(node, "id"))

        if (id == null) {
            Crashlytics.setString("request", request.toString())
            Crashlytics.setString("node", JsonValues.toJsonString(node))
            Crashlytics.recordException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            return
        }

        var serverInfo: Location2
        // The old landscapes are read before loadFromJson replaces them, so markChangedItems can
        // compare old with new.
        var info = LocationInfoCollection.findInfo(id)
        var serverLandscapes: Array<Location2.Landscape2>?

        if (info != null) {
            serverInfo = info.serverInfo
            serverLandscapes = serverInfo.getLandscapes()
            serverInfo.loadFromJson(node)
            info.landscapeInfo.all = true
        }
        else {
            serverInfo = Location2(node)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.addInfo(info)
            serverLandscapes = null
        }

        primaryInfo = info

        // If the primary has landscape id X and the city has none, the city gets X and the
        // primary's id is cleared. If the city already has an id, both keep theirs.
        if (cityInfo != null && info.getLandscapeId() != null && cityInfo.getLandscapeId() == null) {
            cityInfo.setLandscapeId(info.getLandscapeId())
            info.setLandscapeId(null)
        }
        markChangedItems(info, serverLandscapes)
        info.dispatchChange()
        // Flushes the accumulated deltas at once instead of waiting for the scheduled dispatcher.
        LocationInfoCollection.dispatchChanges()
    }

    /**
     * Flags landscapes that are new or have a newer version than the previously known ones.
     */
    private fun markChangedItems(info: LocationInfo, items: Array<Location2.Landscape2>?) {
        // Nothing is marked when the refreshed info has no landscapes, or when items is null
        // because the info was just created.
        val existing: Array<Location2.Landscape2> = info.serverInfo.getLandscapes() ?: return

        if (items == null) {
            return
        }
        val landscape = info.landscapeInfo
        val itemList = listOf(*items)
        for (serverItem in existing) {
            // Matches rely on Landscape2 equality. For example, with old [a v1] and new [a v2, b
            // v1], b gets flag A and a gets flag B, and both are added to landscapeItems.
            val index = itemList.indexOf(serverItem)
            if (index == -1) {
                serverItem.setFlagA(true)
                landscape.landscapeItems.add(serverItem)
            } else {
                val clientItem = items[index]
                // Flag B is reset first, so it stays set only for landscapes whose version went
                // up.
                serverItem.setFlagB(false)
                if (clientItem.version < serverItem.version) {
                    serverItem.setFlagB(true)
                    landscape.landscapeItems.add(serverItem)
                }
            }
        }
    }

    internal fun onPrimaryTaskSuccess(json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }

        val locationNode = JsonValues.getObject(json, "l")

        // just to make sure
        val id = LocationIds.normalizeNullableId(JsonValues.getString(locationNode, "id"))
        // Without an id the task throws before primaryNode is stored.
        if (id == null) {
            throw IllegalStateException("""
    id is null
    locationNode...
    ${JsonValues.toJsonString(locationNode)}, json...
    ${json}
    """.trimIndent())
        }

        primaryNode = locationNode
        val cityName = JsonValues.getString(locationNode, "city")
        val cityDigest = JsonValues.getString(locationNode, "e_city_digest")

        // An unknown city, or a known city with a different digest, is fetched first. A known city
        // with an equal digest is not fetched. A known city without a digest is recorded and
        // treated as current.
        if (cityName != null) {
            val cityInfo = LocationInfoCollection.findInfo(cityName)
            if ((cityInfo) == null) {
                startCityTask(cityName)
                return
            }
            else if (cityDigest != null) {
                if (cityInfo.serverInfo.getDigest() != cityDigest) {
                    startCityTask(cityName)
                    return
                }
            }
            else {
                Crashlytics.setString("request", request.toString())
                Crashlytics.recordException(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        }
        // With no city, or a current city, the primary node is applied at once with no city info.
        applyPrimaryNode(null)
    }

    /**
     * The primary task reports through onFinishCallback, while the city task uses onFinishSignal.
     */
    override fun doInit() {
        val url = buildUrl(request)
        val task = JsonDownloadTask(url)
        task.setForceReload(useCache)
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = primaryTaskFinishListener
        this@LocationInfoDownloadTask.add(task)
        primaryTask = task
    }

    companion object {
        /**
         * Accepts an id or coordinates.
         */
        internal fun buildUrl(request: Location3): String {
            // An id takes precedence over coordinates. If neither is present, the problem is
            // logged and the URL is still built without a location. For example, id "123" on a
            // selected request with apiVersion 2 gives the builder's base followed by
            // "&id=123&background&output=json&format=2" and config.suffix().
            var config = ServerConfig.instance
            var builder = config.newBuilder()
            if (ServerConfig.apiVersion < 2) {
                builder.append("&detail=full")
            }

            val id = request.id

            if (id != null) {
                val encodedId = UrlEncoder.instance.encode(id)
                builder.append("&id=")
                builder.append(encodedId)
            }
            else if (request.hasCoordinates()) {
                val formatter = LocationManager2
                builder.append("&lat=")
                builder.append(formatter.formatLatitude(request.latitude.toDouble()))
                builder.append("&lon=")
                builder.append(formatter.formatLongitude(request.longitude.toDouble()))
            }
            else {
                Log2.logSevere("poor ServerLocationInfoRequest")
            }

            if (request.selected) {
                builder.append("&background")
            }

            if (request.modified) {
                val noCache = UrlProcessor.instance.createNoCacheValue()
                builder.append("&no_cache=")
                builder.append(noCache)
            }

            if (request.clientItem != null) {
                // The client item is appended as-is, unlike the id, which is URL-encoded.
                builder.append("&citem=" + request.clientItem)
            }

            var url =  builder.append("&output=json&format=2").append(config.suffix()).toString()

            return url
        }
    }
}
