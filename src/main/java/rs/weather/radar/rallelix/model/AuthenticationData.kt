package rs.weather.radar.rallelix.model

import kotlinx.serialization.Serializable

/**
 * Answer of the radar service's authorize/token call; timestamp and authHeaderValue are filled in
 * by the session when the token arrives.
 */
@Serializable
class AuthenticationData {
    @JvmField
    var accessToken: String? = null

    /** Seconds the token stays valid. */
    @JvmField
    var expiresIn: Int = 0

    @JvmField
    var timestamp: Long = 0

    @JvmField
    var authHeaderValue: String? = null
}
