/*
 * Extracts the claims of a JWT-style ID token. The second dot-separated segment is
 * base64url-decoded to UTF-8 JSON and parsed into TokenFields, and every failure is logged and
 * returned as null.
 */
package yo.comments.api.commento

import android.util.Base64
import app.log.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class IdTokenParser {
    fun parse(idToken: String): TokenFields? {
        val parts = idToken.split(".")
        // Fewer than three segments cannot be header.payload.signature; extra segments are
        // allowed, and only index 1 is read.
        if (parts.size < 3) {
            return null
        }
        val fieldsDecoded =
            try {
                // JWT payloads are base64url-encoded
                String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING), Charsets.UTF_8)
            } catch (t: Exception) {
                Logger.i("IdTokenParser", "parse error $t")
                return null
            }
        Logger.i("IdTokenParser", "parse decoded fields $fieldsDecoded")
        
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
        return try {
            json.decodeFromString<TokenFields>(fieldsDecoded)
        } catch (t: Exception) {
            Logger.i("IdTokenParser", "parse error $t")
            null
        }
    }
}
