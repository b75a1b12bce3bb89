/*
 * Holds a weather station's id, name, place, type, position and distance. fromJson or loadFromJson
 * loads these from a JSON object, and toJson writes them back under the same keys. Ids and names
 * are cleaned on the way in: when an id contains "pws:", setId drops its first four characters,
 * and names lose a leading PWS_ or MID_. getNormalizedId strips those same prefixes from the id on
 * request. Mutators and isPwsOrMadis call ensureLoaded, which asks the factory captured at
 * construction to prepare, unless the station is disposed or no default factory exists at call
 * time.
 */
package yo.lib.mp.model.location

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Crashlytics as CrashHost
import rs.lib.mp.PlatformUtils
import rs.lib.mp.astro.GeoPoint
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.json.JsonValues

/**
 * Only fromJson and copy create instances, since the constructor is private.
 */
class Station private constructor() {
    private var id: String? = null
    private var name: String? = null
    private var placeName: String? = null
    private var position: GeoPoint? = null
    private var disposed = false
    /**
     * Stays "metar" unless the JSON gives another type; isPwsOrMadis tests this value.
     */
    private var type = "metar"
    /**
     * NaN until loadFromJson or setDistance assigns it, and copy does not carry it over.
     */
    private var distance = Float.NaN
    /**
     * Captured once at construction, while ensureLoaded checks the factory again on each call.
     */
    private val changeListener: ThreadController? = PlatformUtils.getDefaultFactory()

    private fun ensureLoaded() {
        if (disposed) return
        if (PlatformUtils.getDefaultFactory() == null) return
        changeListener?.prepare()
    }

    /**
     * The copy starts with distance NaN. Its id passes through setId again, which leaves an
     * already cleaned id unchanged unless it still contains "pws:".
     */
    fun copy(): Station {
        val s = Station()
        s.setId(id)
        s.setName(name)
        s.placeName = placeName
        s.type = type
        s.setPosition(position?.copy())
        return s
    }

    fun getNormalizedId(): String? = id?.let(Companion::normalizeId)

    fun getDistance(): Float = distance

    fun getId(): String? = id

    fun getName(): String? = name

    /**
     * The place the station stands at, as the server names it ("place"), or null.
     */
    fun getPlaceName(): String? = placeName

    fun getDisplayId(): String? = getNormalizedId()

    fun isPwsOrMadis(): Boolean {
        ensureLoaded()
        return type == "pws" || type == "madis"
    }

    fun loadFromJson(json: JsonObject?): Boolean {
        ensureLoaded()
        // Missing JSON returns false without a report. A missing id is reported with the JSON text
        // and also returns false, so fromJson yields null.
        if (json == null) {
            return false
        }
        val id = JsonValues.getString(json, "id")
        if (id == null) {
            CrashHost.setString("json", JsonValues.toJsonString(json))
            CrashHost.recordException(IllegalArgumentException("id is null"))
            return false
        }
        setId(id)
        type = JsonValues.getString(json, "type") ?: "metar"
        val nameRaw = JsonValues.getString(json, "name")
        // For example, "PWS_Hilltop" is stored as "Hilltop".
        setName(nameRaw?.let { normalizeName(it) })
        placeName = JsonValues.getString(json, "place")
        val latitude = JsonValues.getFloat(json, "latitude")
        val longitude = JsonValues.getFloat(json, "longitude")
        // The position is set only when both coordinates are present; otherwise any earlier
        // position remains.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            setPosition(GeoPoint(latitude.toDouble(), longitude.toDouble()))
        }
        setDistance(JsonValues.getFloat(json, "distance"))
        return true
    }

    fun dispose() {
        disposed = true
    }

    fun setDistance(value: Float) {
        ensureLoaded()
        distance = value
    }

    fun setPosition(value: GeoPoint?) {
        ensureLoaded()
        position = value
    }

    fun setId(value: String?) {
        ensureLoaded()
        // For example, "pws:KABC1" becomes "KABC1", and null clears the id.
        id = null
        if (value != null) {
            val index = value.indexOf("pws:")
            id = value
            if (index != -1) {
                id = value.substring(4)
            }
        }
    }

    fun setName(value: String?) {
        ensureLoaded()
        name = value
    }

    fun toJson(map: MutableMap<String, JsonElement>) {
        ensureLoaded()
        JsonValues.putString(map, "id", id)
        JsonValues.putString(map, "name", name)
        JsonValues.putString(map, "place", placeName)
        JsonValues.putString(map, "type", type)
        val point = position
        if (point != null) {
            JsonValues.putString(map, "latitude", point.getLatitude().toString())
            JsonValues.putString(map, "longitude", point.getLongitude().toString())
        }
        // Distance is written as a number through putFloat, while the coordinates are written as
        // strings.
        JsonValues.putFloat(map, "distance", distance)
    }

    override fun toString(): String = "id=$id, name=$name"

    companion object {
        fun fromJson(json: JsonObject?): Station? {
            val station = Station()
            return if (!station.loadFromJson(json)) null else station
        }

        fun normalizeId(id: String): String = stripPrefix(id)

        fun normalizeName(name: String): String = stripPrefix(name)

        /**
         * Both prefixes are checked case-insensitively and in this order. So "pws_mid_X" loses
         * both prefixes, while "MID_PWS_X" only becomes "PWS_X".
         */
        fun stripPrefix(value: String): String {
            var result = value
            if (result.uppercase(Locale.getDefault()).indexOf("PWS_") == 0) {
                result = result.substring(4)
            }
            if (result.uppercase(Locale.getDefault()).indexOf("MID_") == 0) {
                result = result.substring(4)
            }
            return result
        }
    }
}
