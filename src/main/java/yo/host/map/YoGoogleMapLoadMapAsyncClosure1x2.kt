/*
 * Forwards Google marker clicks to the owning YoGoogleMap's current listener. Its result, or false
 * when no listener is set, tells Google whether the click was consumed.
 */
package yo.host.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class YoGoogleMapLoadMapAsyncClosure1x2(private val parent: YoGoogleMapLoadMapAsyncClosure) : GoogleMap.OnMarkerClickListener {

    override fun onMarkerClick(marker: Marker): Boolean {
        return parent.owner.getOnMarkerClickListener()?.invoke(marker.toIMarker()) ?: false
    }
}
