package rs.weather.radar.rallelix.model

import kotlinx.serialization.Serializable

/**
 * Answer of the radar service's capabilities call: the image layers it serves.
 */
@Serializable
class CapabilitiesData {
    @JvmField
    var images: List<ImageData> = emptyList()

    /** The layer with the given id, or null when the service does not serve it. */
    fun getImageData(id: Int): ImageData? = images.firstOrNull { it.id == id }
}
