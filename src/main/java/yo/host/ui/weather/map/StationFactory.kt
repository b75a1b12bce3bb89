package yo.host.ui.weather.map

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues
import app.core.lib.model.server.ServerConfig
import app.weather.current.WeatherDownloadTask
import yo.host.ui.weather.ProviderWeatherItem

/**
 * Makes the list and map item of a weather station from the station server's JSON.
 */
object StationFactory {
    /** The weather server's list of stations near a point. */
    fun buildUrl(latitude: Double, longitude: Double): String =
        ServerConfig.serverUrl + WeatherDownloadTask.PATH + "?request=stations&lat=" + latitude + "&lon=" + longitude +
            ServerConfig.instance.suffix()

    /** Personal and amateur stations sort after the official ones. */
    fun rankFor(personal: Boolean): Int = if (personal) 1 else 0

    fun createItem(json: JsonObject): ProviderWeatherItem {
        val type = JsonValues.getString(json, "type") ?: "metar"
        val item = ProviderWeatherItem(
            JsonValues.getString(json, "id") ?: "",
            JsonValues.getString(json, "name") ?: "",
            JsonValues.getString(json, "provider") ?: type,
            null
        )
        item.setDescription(type.uppercase())
        item.setLatitude(JsonValues.getFloat(json, "latitude").toDouble())
        item.setLongitude(JsonValues.getFloat(json, "longitude").toDouble())
        item.setDistance(JsonValues.getFloat(json, "distance"))
        item.sortRank = rankFor(type == "pws" || type == "madis")
        return item
    }
}
