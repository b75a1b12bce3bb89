package rs.weather.radar.rallelix.model

import kotlinx.serialization.Serializable

/**
 * One image layer of the radar service: its id, the times it has frames for and its zoom extent.
 */
@Serializable
class ImageData {
    @JvmField
    var id: Int = 0

    @JvmField
    var times: TimesData? = null

    @JvmField
    var extent: Extent? = null
}
