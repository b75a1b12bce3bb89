/*
 * Forwards Google map clicks, with the converted coordinate, to whatever listener the owning
 * YoGoogleMap holds at click time; if none is held, nothing happens.
 */
package yo.host.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

internal class YoGoogleMapLoadMapAsyncClosure1x1(private val parent: YoGoogleMapLoadMapAsyncClosure) : GoogleMap.OnMapClickListener {

    override fun onMapClick(latLng: LatLng) {
        parent.owner.getOnMapClickListener()?.invoke(YoGoogleMap.convertToYoLatLng(latLng))
    }

}
