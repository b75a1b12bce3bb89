/*
 * Keeps one location's identity, coordinates, time zone, season map, weather provider ids, station
 * and landscape list, and converts them to and from JSON maps. loadFromJson or loadWithProviders
 * fills the fields, and fillMap with writeLandscapes writes them back under the same keys. copy
 * and copyFrom duplicate a location: they share the Landscape2 objects but copy the station,
 * position and season map. Setting providers or the station, or clearing the digest, raises the
 * changed flag, which callers read with isChanged and clear with resetChanged. Most accessors
 * first call ensureLoaded, which asks the change listener to prepare unless the location is
 * disposed or no default factory exists.
 */
package yo.lib.mp.model.location

import storage.res.landscape.remote.paths.ShortIdCodec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.Crashlytics as CrashHost
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.astro.GeoPoint
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.TimeZoneUtil
import yo.lib.mp.model.location.season.SeasonMap

/**
 * Holds one location's identity, position, time zone, season map, weather providers, station and
 * landscapes. Built with a JsonObject it loads at once and throws if "id", "name", "path",
 * "latitude" or "longitude" is missing.
 */
class Location2(json: JsonObject? = null) {
    /**
     * id, name, path and earthPosition are set only by loadFromJson, copy or copyFrom, and reading
     * them before that throws.
     */
    private lateinit var id: String
    private lateinit var name: String
    private lateinit var path: String
    private lateinit var earthPosition: GeoPoint
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * The only use is in ensureLoaded, which calls prepare on it; it is set from outside through
     * setChangeListener.
     */
    private var changeListener: ThreadController? = null
    /**
     * Once true, ensureLoaded stops calling the listener, and nothing sets it back to false.
     */
    private var disposed = false
    private var city: String? = null
    /**
     * City location digest.
     */
    private var cityDigest: String? = null
    /**
     * Stays 0 unless a parseable e_time_zone is loaded, or a value is copied or set.
     */
    private var timeZoneOffset = 0f
    private var digest: String? = null
    private var featureCode: String? = null
    private var seasonMap: SeasonMap? = null
    private var landscapes: Array<Landscape2>? = null
    /**
     * Raised by setProviderId, setStation and clearDigest, and cleared only by resetChanged.
     */
    private var changed = false
    private var station: Station? = null
    /**
     * Short id of the landscape whose geoname id equals this location's id, picked by
     * loadFromJson.
     */
    private var landscapeId: String? = null
    /**
     * NaN means no elevation, and fillMap then leaves the key out.
     */
    private var elevation = Double.NaN

    init {
        if (json != null) {
            // loadFromJson throws by itself on a missing id, name or path, and returns false only
            // when latitude or longitude is NaN; this check turns that false into an
            // IllegalStateException.
            check(loadFromJson(json)) { "latitude or longitude is missing" }
        }
    }

    fun dispose() {
        disposed = true
        // Disposing the location also marks its station disposed, so the station's ensureLoaded
        // stops preparing too.
        getStation()?.dispose()
    }

    private fun ensureLoaded() {
        if (disposed) return
        if (PlatformUtils.getDefaultFactory() == null) return
        changeListener?.prepare()
    }

    fun copyFrom(ob: Location2) {
        ensureLoaded()
        id = ob.getId()
        name = ob.getName()
        path = ob.getPath()
        city = ob.city
        cityDigest = ob.cityDigest
        this.setTimeZoneOffset(ob.getTimeZoneOffset())
        digest = ob.getDigest()
        featureCode = ob.getFeatureCode()
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        landscapeId = ob.getLandscapeId()
        // Copies the array but not the Landscape2 objects, so both locations share the same
        // entries.
        landscapes = this.copyLandscapes(ob.getLandscapes())
        // Going through setStation can raise changed here when the incoming station id differs.
        setStation(ob.getStation()?.copy())
        earthPosition = ob.earthPosition.copy()
        elevation = ob.elevation
        seasonMap = ob.getSeasonMap()?.copy()
    }

    fun setProviderId(requestId: String, f: String?) {
        ensureLoaded()
        // An equal value returns early without marking a change. For "nowcasting" this means only
        // the fixed id is accepted, and any other value reaches the throw below.
        if (this.getProviderId(requestId) == f) return
        when (requestId) {
            "current" -> {
                currentProviderId = f
                changed = true
                return
            }

            "forecast" -> {
                forecastProviderId = f
                changed = true
                return
            }
        }

        // Any requestId not handled above is recorded with CrashHost before being rejected.
        CrashHost.setString("requestId", requestId)
        throw IllegalArgumentException("requestId unexpected")
    }

    fun setStation(value: Station?) {
        ensureLoaded()
        val current = station
        // Equal ids count as the same station: the old object is kept and changed stays false.
        // Going from null to a station, or back, always replaces it and marks a change.
        if (current === value) return
        if (value != null && current != null) {
            if (current.getId() == value.getId()) return
        }
        station = value
        changed = true
    }

    fun setChangeListener(listener: ThreadController?) {
        changeListener = listener
    }

    fun setTimeZoneOffset(value: Float) {
        ensureLoaded()
        timeZoneOffset = value
    }

    /**
     * The station object is put into map before it is filled. This works only because the
     * JsonObject wraps stationMap and sees the later writes, so the order of these lines matters.
     */
    fun fillMap(map: MutableMap<String, JsonElement>) {
        ensureLoaded()
        JsonValues.putString(map, "id", getId())
        JsonValues.putString(map, "name", getName())
        JsonValues.putString(map, "path", getPath())
        JsonValues.putString(map, "city", city)
        JsonValues.putString(map, "e_city_digest", cityDigest)
        JsonValues.putString(map, "latitude", earthPosition.getLatitude().toString())
        JsonValues.putString(map, "longitude", earthPosition.getLongitude().toString())
        if (!elevation.isNaN()) {
            JsonValues.putString(map, "elevation", elevation.toString())
        }
        // The offset is written in TimeZoneUtil's text form, which loadFromJson reads back with
        // parseOffset.
        JsonValues.putString(map, "e_time_zone", TimeZoneUtil.formatOffset(getTimeZoneOffset()))
        if (getSeasonMap() == null) {
            Log2.logSevere("seasonMap is null")
        }
        JsonValues.putString(map, "season_map", getSeasonMap().toString())
        JsonValues.putString(map, "e_digest", getDigest())
        JsonValues.putString(map, "feature_code", getFeatureCode())
        JsonValues.putString(map, "currentProviderId", currentProviderId)
        JsonValues.putString(map, "forecastProviderId", forecastProviderId)
        val currentStation = getStation()
        if (currentStation != null) {
            val stationMap = LinkedHashMap<String, JsonElement>()
            JsonValues.putObject(map, "station", JsonObject(stationMap))
            currentStation.toJson(stationMap)
        }
        this.writeLandscapes(map)
    }

    fun getAppPackage(): String? {
        ensureLoaded()
        val landscapeId = getLandscapeId()
        if (landscapeId == null) {
            // Without a landscape id, only the AIRP feature code maps to a fixed package name, and
            // anything else yields null.
            return if ("AIRP" == getFeatureCode()) "com.yowindow.airport" else null
        }
        // ShortIdCodec turns the stored short id into a full landscape id.
        return ShortIdCodec.toLandscapeId(landscapeId)
    }

    private fun copyLandscapes(source: Array<Landscape2>?): Array<Landscape2>? {
        if (source == null) return null
        return Array(source.size) { source[it] }
    }

    /**
     * Season dates flip between hemispheres, and latitude 0 counts as northern. The southern map
     * uses the northern dates with opposite seasons.
     */
    private fun defaultSeasonMap(): String {
        ensureLoaded()
        return if (getEarthPosition().getLatitude() >= 0) "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
        else "03.10:autumn/06.01:winter/10.01:spring/11.05:summer"
    }

    private fun parseLandscapes(json: JsonObject): Array<Landscape2>? {
        ensureLoaded()
        // A missing "l" node is reported but not thrown, and the location then has no landscapes.
        val node = JsonValues.getByPath(json, "l")
        if (node == null) {
            CrashHost.recordException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        // A single landscape may come as an object instead of an array
        val array: JsonArray = if (node is JsonArray) node else JsonArray(listOf(node as JsonObject))
        val result = ArrayList<Landscape2>()
        for (i in 0 until array.size) {
            val landscapeJson = array[i].jsonObject
            val landscape = Landscape2()
            // Entries without an id are reported together with this location's id and skipped, so
            // the result can be shorter than the JSON array.
            val shortId = JsonValues.getString(landscapeJson, "id")
            if (shortId == null) {
                CrashHost.setString("locationId", getId())
                CrashHost.recordException(IllegalStateException("shortId is null"))
                continue
            }
            landscape.setShortId(shortId)
            landscape.name = JsonValues.getString(landscapeJson, "name")
            landscape.setGeonameId(LocationIds.normalizeNullableId(JsonValues.getString(landscapeJson, "geoname_id")))
            // The version defaults to 1 when "v" is absent.
            landscape.version = JsonValues.getIntOr(landscapeJson, "v", 1)
            val views = JsonValues.getArray(landscapeJson, "views")
            if (views != null) {
                landscape.views = Array(views.size) { index ->
                    views[index].jsonPrimitive.content
                }
            }
            result.add(landscape)
        }
        return result.toTypedArray<Landscape2>()
    }

    /**
     * Writes the same {"landscapes": {"l": [...]}} shape that loadFromJson and parseLandscapes
     * read. Like fillMap, it puts each container into its parent before filling it, and relies on
     * the wrappers seeing the later writes.
     */
    private fun writeLandscapes(map: MutableMap<String, JsonElement>) {
        ensureLoaded()
        val landscapeArray = getLandscapes()
        if (landscapeArray != null) {
            val landscapesMap = LinkedHashMap<String, JsonElement>()
            map["landscapes"] = JsonObject(landscapesMap)
            val list = ArrayList<JsonElement>()
            landscapesMap["l"] = JsonArray(list)
            for (landscape in landscapeArray) {
                // Each landscape is built inside its own try. One that throws, for example because
                // shortId was never set, is reported and left out while the rest are still
                // written.
                try {
                    val landscapeMap = LinkedHashMap<String, JsonElement>()
                    JsonValues.putString(landscapeMap, "id", landscape.getShortId())
                    JsonValues.putString(landscapeMap, "name", landscape.name)
                    JsonValues.putString(landscapeMap, "geoname_id", landscape.getGeonameId())
                    // Flag A and flag B are not written here, and parseLandscapes does not read
                    // them.
                    JsonValues.putInt(landscapeMap, "v", landscape.version)
                    val views = landscape.views
                    if (views != null) {
                        val viewList = ArrayList<JsonElement>()
                        for (view in views) {
                            viewList.add(JsonPrimitive(view))
                        }
                        JsonValues.putArray(landscapeMap, "views", JsonArray(viewList))
                    }
                    list.add(JsonObject(landscapeMap))
                } catch (e: Exception) {
                    CrashHost.recordException(e)
                }
            }
        }
    }

    fun resetChanged() {
        ensureLoaded()
        changed = false
    }

    fun copy(): Location2 {
        ensureLoaded()
        val result = Location2()
        result.id = getId()
        result.name = getName()
        result.path = getPath()
        result.city = city
        result.cityDigest = cityDigest
        result.digest = getDigest()
        result.setTimeZoneOffset(getTimeZoneOffset())
        result.featureCode = getFeatureCode()
        result.currentProviderId = currentProviderId
        result.forecastProviderId = forecastProviderId
        result.landscapeId = getLandscapeId()
        result.landscapes = this.copyLandscapes(getLandscapes())
        // Because result starts with no station, setStation marks the copy as changed whenever
        // this location has a station.
        result.setStation(getStation()?.copy())
        result.earthPosition = earthPosition.copy()
        result.elevation = elevation
        result.seasonMap = getSeasonMap()?.copy()
        return result
    }

    fun clearDigest() {
        ensureLoaded()
        // Sets the digest to an empty string rather than null, and marks the location changed.
        digest = ""
        changed = true
    }

    /**
     * Unlike most getters, getCity and getElevation skip ensureLoaded.
     */
    fun getCity(): String? {
        return city
    }

    fun getDigest(): String? {
        ensureLoaded()
        return digest
    }

    fun getEarthPosition(): GeoPoint {
        ensureLoaded()
        return earthPosition
    }

    fun getElevation(): Double = elevation

    fun getFeatureCode(): String? {
        ensureLoaded()
        return featureCode
    }

    fun getId(): String {
        ensureLoaded()
        return id
    }

    fun getLandscapeId(): String? {
        ensureLoaded()
        return landscapeId
    }

    fun getLandscapes(): Array<Landscape2>? {
        ensureLoaded()
        return landscapes
    }

    fun getName(): String {
        ensureLoaded()
        return name
    }

    fun getPath(): String {
        ensureLoaded()
        return path
    }

    fun getProviderId(requestId: String): String? {
        ensureLoaded()
        when (requestId) {
            "current" -> return currentProviderId
            "forecast" -> return forecastProviderId
            "nowcasting" -> return "rallelix-nowcasting"
        }
        CrashHost.setString("requestId", requestId)
        throw IllegalArgumentException("requestId unexpected")
    }

    fun getSeasonMap(): SeasonMap? {
        ensureLoaded()
        return seasonMap
    }

    fun getStation(): Station? {
        ensureLoaded()
        return station
    }

    fun getTimeZoneOffset(): Float {
        ensureLoaded()
        return timeZoneOffset
    }

    fun hasCity(): Boolean {
        ensureLoaded()
        return city != null
    }

    fun isChanged(): Boolean {
        ensureLoaded()
        return changed
    }

    fun loadWithProviders(json: JsonObject): Boolean {
        ensureLoaded()
        // Provider ids and the station are read even when loadFromJson returned false. A missing
        // or id-less station object makes Station.fromJson return null, which clears any current
        // station.
        val result = loadFromJson(json)
        currentProviderId = JsonValues.getString(json, "currentProviderId")
        forecastProviderId = JsonValues.getString(json, "forecastProviderId")
        val stationJson = JsonValues.getObject(json, "station")
        setStation(Station.fromJson(stationJson))
        return result
    }

    fun loadFromJson(json: JsonObject): Boolean {
        ensureLoaded()
        // Fields are overwritten as they are read, so a later throw or false return leaves the
        // earlier fields already replaced.
        id = checkNotNull(LocationIds.normalizeNullableId(JsonValues.getString(json, "id")))
        name = JsonValues.getString(json, "name") ?: error("name is null")
        path = JsonValues.getString(json, "path") ?: error("path is null")
        city = JsonValues.getString(json, "city")
        // A city whose normalized id equals the location's own id is reported and dropped.
        if (LocationIds.normalizeNullableId(getId()) == LocationIds.normalizeNullableId(city)) {
            CrashHost.setString("cityId", city)
            CrashHost.recordException(IllegalStateException("cityId matches regionId"))
            city = null
        }
        cityDigest = JsonValues.getString(json, "e_city_digest")
        val latitude = JsonValues.getFloat(json, "latitude")
        val longitude = JsonValues.getFloat(json, "longitude")
        // Returning here leaves elevation, time zone, season map, digest, feature code and
        // landscapes as they were before.
        if (latitude.isNaN() || longitude.isNaN()) return false
        earthPosition = GeoPoint(latitude.toDouble(), longitude.toDouble())
        elevation = JsonValues.getFloat(json, "elevation").toDouble()
        val timeZone = TimeZoneUtil.parseOffset(JsonValues.getString(json, "e_time_zone"))
        // An absent or unparseable offset keeps the current value, which is 0 on a new object.
        if (!timeZone.isNaN()) {
            this.setTimeZoneOffset(timeZone)
        }
        // Without season_map the hemisphere default is used. For example, latitude -33.9 gives the
        // southern string that begins with "03.10:autumn".
        val seasonMapString = JsonValues.getString(json, "season_map") ?: defaultSeasonMap()
        seasonMap = SeasonMap(seasonMapString)
        digest = JsonValues.getString(json, "e_digest")
        featureCode = JsonValues.getString(json, "feature_code")
        // landscapeId changes only when a match is found. With no "landscapes" object, or no
        // matching geoname id, it keeps its previous value.
        JsonValues.getObject(json, "landscapes")?.let { object2 ->
            landscapes = parseLandscapes(object2)
            for (landscape in getLandscapes().orEmpty()) {
                if (getId() == landscape.getGeonameId()) {
                    landscapeId = landscape.getShortId()
                    break
                }
            }
        }
        return true
    }

    /**
     * A landscape entry of a location. Two entries are equal when their short ids are equal,
     * whatever their other fields hold.
     */
    class Landscape2 {
        @JvmField
        var name: String? = null
        private var geonameId: String? = null
        /**
         * Must be set through setShortId before getShortId, equals or hashCode is used, or those
         * calls throw.
         */
        private lateinit var shortId: String
        private var featureFlagA = false
        private var featureFlagB = false
        @JvmField
        var version: Int = 1
        @JvmField
        var views: Array<String>? = null

        fun getGeonameId(): String? = geonameId

        fun getShortId(): String = shortId

        fun isFlagA(): Boolean = featureFlagA

        fun isFlagB(): Boolean = featureFlagB

        fun setGeonameId(geonameId: String?) {
            this.geonameId = geonameId
        }

        fun setFlagA(value: Boolean) {
            this.featureFlagA = value
        }

        fun setFlagB(value: Boolean) {
            this.featureFlagB = value
        }

        fun setShortId(shortId: String) {
            this.shortId = shortId
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val landscape = other as Landscape2
            return shortId == landscape.shortId
        }

        override fun hashCode(): Int = shortId.hashCode()
    }

    companion object {
    }
}
