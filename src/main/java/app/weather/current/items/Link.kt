package app.weather.current.items

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * A link to the provider's page of the weather shown, {"url": "..."}.
 */
class Link {
    var url: String? = null

    fun readJson(json: JsonObject?) {
        url = JsonValues.getString(json, "url")
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonValues.putString(map, "url", url)
        return JsonObject(map)
    }

    override fun toString(): String = "url=$url"
}
