package yo.host.map

import android.graphics.Point
import rs.lib.mp.map.Marker as Marker2
import rs.lib.mp.map.ScreenPoint

/**
 * The Google map's marker as the app's marker: its id, and visibility set on the map's marker.
 */
fun com.google.android.gms.maps.model.Marker.toIMarker(): Marker2 {
    val marker = this
    return object : Marker2 {
        override fun getId(): String = marker.id

        override fun setVisible(bol: Boolean) {
            marker.isVisible = bol
        }
    }
}

fun ScreenPoint.toPoint(): Point = Point(x, y)

fun Point.toScreenPoint(): ScreenPoint = ScreenPoint(x, y)
