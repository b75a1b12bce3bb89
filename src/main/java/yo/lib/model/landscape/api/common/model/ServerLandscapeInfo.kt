package yo.lib.model.landscape.api.common.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * What the landscape server says of a landscape, kept as the JSON it sent, so that it is stored
 * with the landscape's record and read back unchanged.
 */
class ServerLandscapeInfo(val json: JsonObject) {
    fun toJsonString(): String = json.toString()

    companion object {
        /**
         * null for null or text that is not a JSON object.
         */
        @JvmStatic
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            if (text == null) return null
            return try {
                ServerLandscapeInfo(Json.parseToJsonElement(text).jsonObject)
            } catch (e: Exception) {
                null
            }
        }
    }
}
