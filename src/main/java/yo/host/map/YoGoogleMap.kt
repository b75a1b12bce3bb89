/*
 * Adapts the Google Maps Android SDK to the MapApi interface by converting between the LatLng2,
 * LatLngBounds2, CameraPosition2 and marker types and Google's own types. The calls must come in
 * order: createMapFragment places a SupportMapFragment first, and then loadMapAsync hands that
 * fragment a closure object. The map and initialized fields are internal and are never assigned in
 * this class. Every method that touches map throws until map is set, except dispose, which checks
 * initialized first. Click listeners are only stored here, and the closure objects registered with
 * Google read them back on each click.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.map.CameraPosition2
import rs.lib.mp.map.LatLng2
import rs.lib.mp.map.LatLngBounds2
import rs.lib.mp.map.MapApi
import rs.lib.mp.map.Projection as MapProjection
import rs.lib.mp.map.Marker as Marker2
import rs.lib.mp.map.MarkerOptions2
import rs.lib.mp.map.ScreenPoint
import rs.lib.mp.map.UiSettings
import rs.lib.mp.map.VisibleRegion2
import rs.lib.mp.map.overlay.TileOverlay as TileOverlayApi
import rs.lib.mp.map.overlay.TileOverlayOptions2

class YoGoogleMap(
    private val activity: Activity
) : MapApi {

    companion object {
        /**
         * Request code sent with the Play services error dialog, so the activity gets the dialog's
         * result under this code.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        fun convertToGoogleLatLng(point: LatLng2): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun convertToYoLatLng(point: LatLng): LatLng2 {
            return LatLng2(point.latitude, point.longitude)
        }

        /**
         * Only the southwest and northeast corners carry over, in that order, into LatLngBounds2.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): LatLngBounds2 {
            val sw = YoGoogleMap.convertToYoLatLng(bounds.southwest)
            val ne = YoGoogleMap.convertToYoLatLng(bounds.northeast)
            return LatLngBounds2(sw, ne)
        }
    }

    /**
     * Transparency goes to Google through TileOverlayOptions in addTileOverlay, so this reports
     * false.
     */
    override fun getApplyTransparencyToTiles(): Boolean = false
    /**
     * True because setMinZoom and setMaxZoom map directly onto Google's zoom preferences.
     */
    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    /**
     * Nothing in this class dispatches this signal; it is only exposed through getOnMapReady.
     */
    private val onMapReady: Signal<Boolean> = Signal()

    override fun getOnMapReady(): Signal<Boolean> = onMapReady

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap

    /**
     * Assigned in createMapFragment; loadMapAsync throws if it runs before that.
     */
    private lateinit var mapFragment: SupportMapFragment

    /**
     * Built once, on the first getUISettings call, by a closure object that is given this map.
     */
    private val lazyUiSettings: UiSettings by lazy(YoGoogleMapUISettingsClosure2(this))

    override fun getUISettings(): UiSettings = lazyUiSettings

    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = true

    /**
     * Main-dispatcher scope in which tile fetches run when an overlay asks for main-thread work.
     */
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)

    /**
     * Read on every click through getOnMapClickListener, so it can be swapped at any time; when it
     * is null, clicks do nothing.
     */
    private var onMapClickListener: ((LatLng2) -> Unit)? = null

    fun getOnMapClickListener(): ((LatLng2) -> Unit)? {
        return onMapClickListener
    }

    /**
     * When this is null, the marker click handler returns false.
     */
    private var onMarkerClickListener: ((Marker2) -> Boolean)? = null

    fun getOnMarkerClickListener(): ((Marker2) -> Boolean)? {
        return onMarkerClickListener
    }


    /**
     * The bitmap must be present, or checkNotNull throws IllegalStateException, and it must be an
     * Android Bitmap, or the cast throws ClassCastException. Alpha is fixed at 0.9 and the title
     * is set only when it is non-null.
     */
    override fun addMarkerFromBitmap(markerOptions: MarkerOptions2): Marker2 {
        val options = MarkerOptions()
            .apply {
                markerOptions.title?.let { title(it) }
                alpha(0.9f)
                position(convertToGoogleLatLng(markerOptions.position))
                icon(BitmapDescriptorFactory.fromBitmap(checkNotNull(markerOptions.bitmap) as Bitmap))
            }
        val m = map.addMarker(options)
        return m.toIMarker()
    }

    /**
     * Takes the icon from a drawable resource id; unlike addMarkerFromBitmap, it sets no title.
     */
    override fun addMarkerFromResource(markerOptions: MarkerOptions2): Marker2 {
        val options = MarkerOptions()
            .apply {
                alpha(0.9f)
                position(convertToGoogleLatLng(markerOptions.position))
                icon(BitmapDescriptorFactory.fromResource(markerOptions.iconResId))
            }
        val m = map.addMarker(options)
        return m.toIMarker()
    }

    /**
     * Every tile is built as 256 by 256 pixels, with the bytes from the provider passed as the
     * tile data.
     */
    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): TileOverlayApi {
        val googleOptions = TileOverlayOptions()
            .apply {
                visible(tileOverlayOptions.isVisible)
                transparency(tileOverlayOptions.transparency)
                tileProvider(
                    if (tileOverlayOptions.isWorkInMainThread)
                        object : TileProvider {
                            // Loads the tile on the main thread and blocks the caller until it is ready
                            override fun getTile(x: Int, y: Int, z: Int): Tile = runBlocking {
                                // runBlocking holds the tile-loading thread while the provider
                                // runs in the main-thread scope. This requires getTile to be
                                // called off the main thread, because a main-thread caller would
                                // wait on itself.
                                val deferredTile = mainThreadScope.async {
                                    Tile(256, 256, tileOverlayOptions.provider.getTile(x, y, z))
                                }
                                deferredTile.await()
                            }

                        }
                    else
                        object : TileProvider {
                            override fun getTile(x: Int, y: Int, z: Int): Tile {
                                // Calls the provider directly on whichever thread Google uses to
                                // request the tile.
                                return Tile(256, 256, tileOverlayOptions.provider.getTile(x,y, z))
                            }
                        }
                )
            }
        val o = map.addTileOverlay(googleOptions)
        // The returned handle forwards each call to the Google overlay o.
        return object : TileOverlayApi {
            override fun clearTileCache() {
                o.clearTileCache()
            }

            override fun isVisible(): Boolean {
                return o.isVisible
            }

            override fun remove() {
                o.remove()
            }

            override fun setVisible(isVisible: Boolean) {
                o.isVisible = isVisible
            }
        }
    }

    /**
     * The activity must be an AppCompatActivity or the cast throws. commitAllowingStateLoss lets
     * the replace go ahead even after state is saved, and the commit runs asynchronously, so the
     * fragment may not be attached yet when mapFragment is assigned.
     */
    override fun createMapFragment(containerId: Int) {
        val fragment = SupportMapFragment()
        (activity as AppCompatActivity)
            .supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment)
            .commitAllowingStateLoss()
        mapFragment = fragment
    }

    /**
     * The initialized guard avoids touching the lateinit map before it exists. This drops the
     * camera listener and clears the map's markers and overlays, but the stored click listeners
     * stay set.
     */
    override fun dispose() {
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    /**
     * Throws Error when Google reports no target; the zoom is passed on unchanged as a float.
     */
    override fun getCameraPosition(): CameraPosition2 {
        val c = map.cameraPosition
        val target = c.target ?: throw Error("Target null")
        return CameraPosition2(YoGoogleMap.convertToYoLatLng(target), c.zoom)
    }

    /**
     * Each call reads map.projection again, so results follow the current camera rather than a
     * snapshot taken when this object was created.
     */
    override fun getMapProjection(): MapProjection {
        return object : MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): LatLng2 {
                val gpoint = map.projection.fromScreenLocation(point.toPoint())
                return YoGoogleMap.convertToYoLatLng(gpoint)
            }

            override fun toScreenLocation(latLng: LatLng2): ScreenPoint {
                val gpoint = map.projection.toScreenLocation(YoGoogleMap.convertToGoogleLatLng(latLng))
                return gpoint.toScreenPoint()
            }

        }
    }

    /**
     * toInt truncates the float zoom, so 21.5 becomes 21.
     */
    override fun getMaxZoom(): Int {
        return map.maxZoomLevel.toInt()
    }

    override fun getMinZoom(): Int {
        return map.minZoomLevel.toInt()
    }

    /**
     * The corners are passed in the order far right, near right, near left, far left.
     */
    override fun getVisibleRegion(): VisibleRegion2 {
        val p = map.projection
        val vr = p.visibleRegion
        return VisibleRegion2(
            convertToYoLatLngBounds(vr.latLngBounds),
            convertToYoLatLng(vr.farRight),
            convertToYoLatLng(vr.nearRight),
            convertToYoLatLng(vr.nearLeft),
            convertToYoLatLng(vr.farLeft)
        )
    }

    internal var initialized = false

    /**
     * Only SUCCESS counts as available; any other status code, such as one asking for an update,
     * returns false.
     */
    override fun isMapServiceAvailable(): Boolean {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        return (code == ConnectionResult.SUCCESS)
    }

    /**
     * mapFragment must already be set by createMapFragment.
     */
    override fun loadMapAsync() {
        mapFragment.getMapAsync(YoGoogleMapLoadMapAsyncClosure(this))
    }

    override fun loadStyle(resId: Int) {
        val style = MapStyleOptions.loadRawResourceStyle(activity, resId)
        map.setMapStyle(style)
    }

    /**
     * The Builder copies the current camera, keeping its tilt and bearing, and replaces only the
     * target. A negative zoom keeps the current zoom, so zoom -1 only pans.
     */
    override fun moveCamera(target: LatLng2, zoom: Float, animated: Boolean) {
        val builder = CameraPosition
            .Builder(map.cameraPosition)
            .target(convertToGoogleLatLng(target))
        if (zoom >= 0) builder.zoom(zoom)
        val u = CameraUpdateFactory.newCameraPosition(builder.build())
        if (animated) map.animateCamera(u) else map.moveCamera(u)
    }

    override fun setMaxZoom(value: Int) {
        map.setMaxZoomPreference(value.toFloat())
    }

    override fun setMinZoom(value: Int) {
        map.setMinZoomPreference(value.toFloat())
    }

    /**
     * The listener fires on each camera move callback with a fresh getCameraPosition result. A new
     * listener replaces the old one, and null removes it.
     */
    override fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?) {
        if (listener == null) {
            map.setOnCameraMoveListener(null)
        } else {
            map.setOnCameraMoveListener(
                object : GoogleMap.OnCameraMoveListener {
                    override fun onCameraMove() {
                        listener.onEvent(getCameraPosition())
                    }

                }
            )
        }
    }

    override fun setOnMapClickListener(value: ((LatLng2) -> Unit)?) {
        this.onMapClickListener = value
    }

    override fun setOnMarkerClickListener(value: ((Marker2) -> Boolean)?) {
        this.onMarkerClickListener = value
    }

    /**
     * Queries the status again and shows Google's error dialog for that status code.
     */
    override fun showErrorDialog() {
        val c = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability
            .getInstance()
            .showErrorDialogFragment(
                activity,
                c,
                Companion.GOOGLE_API_ERROR_DIALOG_REQUEST_CODE
            )
    }

    /**
     * Integer-zoom variant that never animates; a negative zoom again leaves the zoom as it is.
     */
    override fun moveCamera(target: LatLng2, zoom: Int) {
        val builder = CameraPosition
            .Builder(map.cameraPosition)
            .target(convertToGoogleLatLng(target))
        if (zoom >= 0) builder.zoom(zoom.toFloat())
        val u = CameraUpdateFactory.newCameraPosition(builder.build())
        map.moveCamera(u)
    }

    /**
     * The lifecycle hooks do nothing for this implementation.
     */
    override fun onStart() {}

    override fun onStop() {}

}
