package rs.weather.radar.rallelix.model

import kotlinx.serialization.Serializable

/**
 * Frame times of a layer as ISO-8601 strings in ascending order; current is the index of the
 * live frame.
 */
@Serializable
class TimesData {
    @JvmField
    var available: List<String>? = null

    @JvmField
    var current: Int = 0
}
