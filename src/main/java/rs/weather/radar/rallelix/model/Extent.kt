package rs.weather.radar.rallelix.model

import kotlinx.serialization.Serializable

/**
 * Zoom levels a layer is served at; tiles below minZoom are built from tiles at minZoom.
 */
@Serializable
class Extent {
    @JvmField
    var minZoom: Int = 0
}
