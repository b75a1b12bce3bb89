/*
 * Serializes a commenter to JSON text and back; decoding returns null on any failure, and toString
 * gives only the name. @JvmOverloads lets Java callers leave out trailing arguments.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class Commenter @JvmOverloads constructor(
    val name: String = "",
    val commenterHex: String = "",
    val isModerator: Boolean = false
) {
    fun toJson(): String = Json.encodeToString(this)

    override fun toString(): String = name

    companion object {
        /** Null when the text is not a stored commenter. */
        fun fromJson(text: String): Commenter? = try {
            // A Json instance that ignores unknown keys decodes the text; malformed text or wrong
            // types throw, which becomes null.
            Json { ignoreUnknownKeys = true }.decodeFromString<Commenter>(text)
        } catch (e: Exception) {
            null
        }
    }
}
