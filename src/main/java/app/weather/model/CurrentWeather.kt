/*
 * Holds one current-conditions snapshot as a cache record for a location, request and provider.
 * readModel fills the wrapped moment weather from JSON and sets hasWeather, writeModel writes it
 * back into a map, and createCopy clones it.
 */
package app.weather.model

import app.weather.current.CurrentWeather as MomentWeather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import rs.lib.mp.Crashlytics
import rs.lib.mp.json.JsonValues

class CurrentWeather(
    locationId: String, requestId: String, providerId: String
) : WeatherCacheRecord(locationId, requestId, providerId) {
    var momentWeather = MomentWeather()
    override fun createCopy(): WeatherCacheRecord{
        val cacheRecord = CurrentWeather(getLocationId(), getRequestId(), getProviderId())
        // The copy gets a clone rather than the same MomentWeather instance.
        cacheRecord.momentWeather = momentWeather.clone() as MomentWeather
        return cacheRecord
    }

    override fun readModel (json: JsonObject?) {
        if (json == null) return
        // A payload with an intervals object is reported to Crashlytics with its JSON, but parsing
        // still goes ahead.
        if (json["intervals"]?.jsonObject != null) {
            Crashlytics.setString("requestId", getRequestId())
            Crashlytics.setString("jsonWeather", JsonValues.toJsonString(json))
            Crashlytics.recordException(IllegalStateException("Current weather includes intervals"))
        }
        setLabel(json["provider"]?.jsonObject?.get("id")?.jsonPrimitive?.content)
        momentWeather.parseJson(json)
        hasWeather = true
    }

    override fun writeModel(map: MutableMap<String, JsonElement>) {
        momentWeather.writeTo(map)
    }

    override fun toString (): String {
        return super.toString() + ": location=" + getLocationId() + ", request=" + getRequestId() + ", provider=" + getProviderId() + ", have = " + momentWeather.hasWeather
    }
}
