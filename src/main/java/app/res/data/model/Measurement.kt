package app.res.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

/**
 * One weather parameter as the weather server sends it: a JSON object holding its value, with the id
 * of the source that gave it ("id", e.g. "pws") and an error status ("error", e.g. "notProvided")
 * when the value is missing.
 */
abstract class Measurement {
    @JvmField
    var id: String? = null
    @JvmField
    var source: String? = null
    @JvmField
    var errorStatus: String? = null

    abstract fun hasValue(): Boolean

    open fun clear() {
        id = null
        source = null
        errorStatus = null
    }

    open fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        id = JsonValues.getString(json, "id")
        source = JsonValues.getString(json, "source")
        errorStatus = JsonValues.getString(json, "error")
    }

    open fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonValues.putString(map, "id", id)
        JsonValues.putString(map, "source", source)
        JsonValues.putString(map, "error", errorStatus)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    open fun copyFrom(other: Measurement) {
        id = other.id
        source = other.source
        errorStatus = other.errorStatus
    }
}
