/*
 * Receives the loaded GoogleMap and stores it on the owning YoGoogleMap. It then attaches the
 * click and marker listeners before announcing that the map is ready.
 */
package yo.host.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class YoGoogleMapLoadMapAsyncClosure(internal val owner: YoGoogleMap) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        owner.map = map
        map.setOnMapClickListener(YoGoogleMapLoadMapAsyncClosure1x1(this))
        map.setOnMarkerClickListener(YoGoogleMapLoadMapAsyncClosure1x2(this))
        // The flag is set before dispatch so that handlers of onMapReady already see an
        // initialized owner.
        owner.initialized = true
        owner.getOnMapReady().dispatch(true)
    }
}
