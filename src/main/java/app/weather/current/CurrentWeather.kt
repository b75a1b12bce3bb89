/*
 * Holds one current-weather record as a set of value parts (temperature, sky, wind, water,
 * humidity, pressure, visibility, UV index, update time). It is filled from JSON by parseJson or
 * from another instance by copyFrom and setContent, and written back out by writeTo and
 * getContent. feelsLike and dewPoint are built over the same temperature, humidity and wind
 * objects, and visibility is bound to sky, so these parts share instances. A stale flag gates
 * notification: markClean clears it, and dispatchChange fires changeEvent only when it is clear,
 * then sets it again.
 */
package app.weather.current

import app.weather.common.NumericValue
import app.res.data.model.ProviderId
import app.res.data.model.UpdateTime
import app.weather.common.UvIndex
import app.weather.current.items.DewPoint
import app.weather.current.items.FeelsLike
import app.weather.current.items.Link
import app.weather.current.items.Pressure
import app.weather.current.items.Sky2
import app.weather.current.items.Visibility
import app.weather.current.items.Water
import app.weather.current.items.Wind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonValues
import rs.lib.mp.util.UrlProcessor
import rs.lib.mp.x.Event
import app.event.Signal
import kotlin.math.roundToInt

class CurrentWeather () {
    @JvmField
    val changeEvent = Signal<Event>()
    /**
     * Starts true, so dispatchChange does nothing until markClean has run at least once, directly
     * or through a setter or loader.
     */
    private var stale = true
    @JvmField
    var temperature = NumericValue()
    @JvmField
    var sky = Sky2()
    @JvmField
    var wind = Wind()
    @JvmField
    var water = Water()
    @JvmField
    var humidity = NumericValue()
    /**
     * Kotlin runs property initializers top to bottom, so temperature, humidity and wind must stay
     * declared above this line or be passed in unset.
     */
    @JvmField
    var feelsLike = FeelsLike(temperature, humidity, wind)
    /**
     * Receives this while construction is still running, so any field declared below is still
     * unset at that moment.
     */
    @JvmField
    val conditions = WeatherConditions(this)
    @JvmField
    var dewPoint = DewPoint(temperature, humidity)
    @JvmField
    var pressure = Pressure()
    @JvmField
    var visibility = Visibility()
    @JvmField
    var uvIndex = UvIndex()
    /**
     * Assigning source also clears the stale flag through markClean.
     */
    var source: String? = null
        set(value) {
        field = value
        markClean()
    }
    @JvmField
    var updateTime = UpdateTime()
    /**
     * A non-null value is stored as a new RsError built from the given one, and null stays null;
     * either way markClean runs.
     */
    var error: RsError? = null
        set(value) {
        field = value?.let { RsError(it) }
        markClean()
    }
    @JvmField
    var sourceId: String? = null
    @JvmField
    var stationId: String? = null
    @JvmField
    var link: Link? = null
    @JvmField
    var hasWeather = false
    var original = SnapshotData()
    get() {
        return field
    }
    @get:JvmName("hasOriginal")
    val hasOriginal: Boolean
        get() = original.data != null
    @get:JvmName("isLoaded")
    var loaded = false
        set(value) {
            field = value
            markClean()
        }
    private var dirty = false
    /**
     * The record kind the weather was last taken from, "current", "forecast" or "nowcasting".
     */
    var requestId: String? = null
    var isExpired = false

    fun isForecast(): Boolean = requestId == "forecast"

    /**
     * Binds visibility to the sky instance created above; clone later replaces both fields with
     * another instance's parts.
     */
    init {
        visibility.bindSky(sky)
    }

    /**
     * Sets stale again, so further dispatchChange calls return early until the next markClean.
     * dewPoint is recomputed here, while feelsLike and visibility are only invalidated or marked
     * stale.
     */
    private fun invalidate() {
        stale = true
        feelsLike.invalidate()
        visibility.markStale()
        dewPoint.update()
    }

    /**
     * For example, apply() calls markClean, which sets stale to false; this call then invalidates
     * and dispatches once. A second call without another markClean returns immediately.
     */
    fun dispatchChange() {
        if (stale) return
        invalidate()
        changeEvent.dispatch(null)
    }

    /**
     * error, sourceId, stationId, link, loaded and dewPoint are not touched here. Setting source
     * to null runs markClean a second time.
     */
    fun clear() {
        markClean()
        temperature.clear()
        feelsLike.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        visibility.value.clear()
        uvIndex.clear()
        source = null
        updateTime.clear()
        hasWeather = false
        original.clear()
    }

    // The parts are shared with this instance, only the original data is copied
    fun clone(): Any {
        // Assigning source, error and loaded runs markClean on the copy, so stale is assigned last
        // to give the copy this instance's flag. requestId and isExpired are not carried over, and
        // error becomes a new RsError through its setter.
        val result = CurrentWeather()
        result.temperature = temperature
        result.feelsLike = feelsLike
        result.sky = sky
        result.wind = wind
        result.water = water
        result.humidity = humidity
        result.pressure = pressure
        result.dewPoint = dewPoint
        result.visibility = visibility
        result.uvIndex = uvIndex
        result.source = source
        result.updateTime = updateTime
        result.error = error
        result.sourceId = sourceId
        result.stationId = stationId
        result.link = link
        result.hasWeather = hasWeather
        result.loaded = loaded
        result.dirty = dirty
        result.stale = stale
        result.original = original.clone() as SnapshotData
        return result
    }

    fun onRelease() {
    }

    /**
     * Marks the weather built and tells its listeners.
     */
    fun apply() {
        markClean()
        dispatchChange()
    }

    /**
     * copyFrom leaves sourceId and link alone, so they are added here.
     */
    fun setContent(w: CurrentWeather) {
        copyFrom(w)
        sourceId = w.sourceId
        link = w.link
    }

    fun getContent(): JsonObject {
        // A LinkedHashMap keeps the keys in the order that writeTo puts them.
        val map = LinkedHashMap<String, JsonElement>()
        writeTo(map)
        return JsonObject(map)
    }

    fun markClean() {
        stale = false
    }

    fun parseJson(json: JsonObject?) {
        markClean()
        // A null object resets the record through clear instead of leaving old values in place.
        if (json == null) {
            clear()
            return
        }

        temperature.readJson(JsonValues.getObject(json, "temperature"))
        feelsLike.feelsValue().readJson(JsonValues.getObject(json, "feelsLike"))
        sky.readJson(JsonValues.getObject(json, "sky"))
        wind.readJson(JsonValues.getObject(json, "wind"))
        water.readJson(JsonValues.getObject(json, "water"))
        humidity.readJson(JsonValues.getObject(json, "humidity"))
        pressure.readJson(JsonValues.getObject(json, "pressure"))
        visibility.value.readJson(JsonValues.getObject(json, "visibility"))
        uvIndex.readJson(JsonValues.getObject(json, "ultraVioletIndex"))
        updateTime.readJson(JsonValues.getObject(json, "updateTime"))
        sourceId = JsonValues.getString(JsonValues.getObject(json, "provider"), "id")
        stationId = JsonValues.getString(JsonValues.getObject(json, "station"), "id")
        // Any non-empty object counts as weather at first; an error object can lower this below.
        hasWeather = JsonValues.isNotEmpty(json)
        // Resets the error before checking the "error" key, so a record without one ends up with
        // no error.
        error = null;
        val element = json["error"]
        // jsonObject throws when "error" is present but is neither an object nor null, so isError is
        // null only when the key is absent or its value is null.
        val isError = if (element == null || element is JsonNull) null else element.jsonObject != null
        if (isError == true) {
            // An error object alone leaves no weather. For example, {"error":{...}} has size 1,
            // which sets hasWeather to false, while an error plus a "temperature" key has size 2,
            // which sets it to true.
            hasWeather = json.size > 1
            val error = JsonValues.getObject(json, "error")
            // An error object without an "id" string throws a NullPointerException here.
            this.error = RsError(JsonValues.getString(error, "id") ?: throw NullPointerException("id is null"), JsonValues.getString(error, "message"))
        }
    }

    fun copyFrom(w: CurrentWeather) {
        markClean()
        temperature.copyFrom(w.temperature)
        feelsLike.copyFrom(w.feelsLike)
        sky.copyFrom(w.sky)
        wind.copyFrom(w.wind)
        water.copyFrom(w.water)
        humidity.copyFrom(w.humidity)
        pressure.copyFrom(w.pressure)
        // Visibility is cleared, given the copied value and marked stale so that it recomputes
        // against this record's sky. sourceId, link, original and loaded are not copied.
        visibility.clear()
        visibility.value.copyFrom(w.visibility.value)
        visibility.markStale()
        uvIndex.copyFrom(w.uvIndex)
        source = w.source
        stationId = w.stationId
        updateTime.copyFrom(w.updateTime)
        hasWeather = w.hasWeather
        error = w.error
    }

    fun writeTo(map: MutableMap<String, JsonElement>) {
        // The link is written only when set, but parseJson never reads it back; the error is not
        // written at all.
        if(link != null) {
            map["link"] = link!!.toJson()
        }
        JsonValues.putObject(map, "sky", sky.toJson())
        JsonValues.putObject(map, "temperature", temperature.toJson())
        JsonValues.putObject(map, "feelsLike", feelsLike.feelsValue().toJson())
        JsonValues.putObject(map, "wind", wind.toJson())
        JsonValues.putObject(map, "water", water.toJson())
        JsonValues.putObject(map, "humidity", humidity.toJson())
        JsonValues.putObject(map, "pressure", pressure.toJson())
        JsonValues.putObject(map, "visibility", visibility.value.toJson())
        JsonValues.putObject(map, "ultraVioletIndex", uvIndex.toJson())
        JsonValues.putObject(map, "updateTime", updateTime.toJson())
        // provider and station are always written, even when their ids are null.
        JsonValues.putObject(map, "provider", ProviderId(sourceId, "id").toJson())
        JsonValues.putObject(map, "station", ProviderId(stationId, "id").toJson())
    }

    /**
     * Builds multi-line text, one line per part that has a value, and ends with an extra blank
     * line.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        if (!this.hasWeather) {
            builder.append("no weather")
            builder.append("\n")
        }
        if (this.temperature.hasValue()) {
            // A NaN temperature is logged as severe before it is rounded.
            if (temperature.value.isNaN()) {
                Log2.logSevere("nan")
            }
            builder.append("temperature: " + temperature.value.roundToInt())
            builder.append("\n")
        }
        if (this.feelsLike.hasValue()) {
            builder.append("feels like: " + feelsLike.value.roundToInt())
            builder.append("\n")
        }
        val sky = this.sky
        if (sky.hasValue()) {
            val text = "" + sky.toString()
            // UrlProcessor.instance must be set whenever the sky or the wind has a value, because
            // !! throws otherwise.
            builder.append("sky:\n" + UrlProcessor.instance!!.process(text))
            builder.append("\n")
        }

        val wind = this.wind
        if (wind.hasValue()) {
            builder.append("wind:\n" + UrlProcessor.instance!!.process("" + wind.toString()))
            builder.append("\n")
        }
        val water = this.water
        if (water.hasValue()) {
            builder.append("water: " + water)
            builder.append("\n")
        }
        val humidity = this.humidity
        if (humidity.hasValue()) {
            builder.append("humidity: " + humidity)
            builder.append("\n")
        }

        val pressure = this.pressure
        if (pressure.hasValue()) {
            builder.append("pressure: " + pressure)
            builder.append("\n")
        }
        val dewPoint = this.dewPoint
        if (dewPoint.hasValue()) {
            builder.append("dew point: " + dewPoint)
            builder.append("\n")
        }
        val vis = this.visibility.value
        if (vis.hasValue()) {
            builder.append("visibility: " + vis)
            builder.append("\n")
        }
        val uvIndex = this.uvIndex
        if (uvIndex.hasValue()) {
            builder.append("uv:" + uvIndex)
            builder.append("\n")
        }
        if (this.error != null) {
            builder.append("error: " + this.error)
            builder.append("\n")
        }
        if (this.source != null) {
            builder.append("source: " + this.source)
            builder.append("\n")
        }
        val updateTime = this.updateTime
        if (updateTime.hasValue()) {
            builder.append("update time:" + updateTime)
            builder.append("\n")
        }
        builder.append("\n")
        return builder.toString()
    }

}
