/*
 * Converts an RsError to and from a JSON object keyed by "id" and "message". fromJson passes null
 * as the third constructor argument, and writeError puts only those two fields into the given map.
 */
package rs.lib.mp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonValues

object RsErrorCodec {
    @Suppress("BooleanMethodIsAlwaysInverted")
    internal fun fromJson(json: JsonObject): RsError {
        return RsError(
            JsonValues.getString(json, "id") as String,
            JsonValues.getString(json, "message"),
            null as String?
        )
    }

    internal fun writeError(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonValues.putString(map, "id", error.id)
        JsonValues.putString(map, "message", error.errorMessage)
    }
}
