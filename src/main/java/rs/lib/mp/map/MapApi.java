/*
 * Platform-neutral contract for an interactive map: loading, readiness through the onMapReady
 * signal, camera moves, markers, tile overlays, click and camera listeners, zoom limits, and the
 * onStart, onStop and dispose lifecycle calls forwarded by the host.
 */
package rs.lib.mp.map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.map.overlay.TileOverlay;
import rs.lib.mp.map.overlay.TileOverlayOptions2;
import rs.lib.mp.x.EventListener;
import app.event.Signal;

public interface MapApi {
    boolean getApplyTransparencyToTiles();
    boolean isInvisibleOverlayTileLoadAllowed();

    CameraPosition2 getCameraPosition();

    VisibleRegion2 getVisibleRegion();

    Signal<Boolean> getOnMapReady();

    boolean getSupportsSettingMinMaxZoom();

    int getMinZoom();
    void setMinZoom(int minZoom);

    int getMaxZoom();
    void setMaxZoom(int maxZoom);

    void setOnMarkerClickListener(Function1<? super Marker, Boolean> listener);

    void setOnMapClickListener(Function1<? super LatLng2, Unit> listener);

    void setOnCameraChangeListener(EventListener<CameraPosition2> listener);

    void onStop();


    Marker addMarkerFromBitmap(MarkerOptions2 options);

    Marker addMarkerFromResource(MarkerOptions2 options);

    void onStart();

    void loadStyle(int styleResId);

    UiSettings getUISettings();

    void loadMapAsync();

    void showErrorDialog();

    Projection getMapProjection();

    void dispose();
    /**
     * The int overload accepts whole zoom levels only; the float overload also chooses whether the
     * move is animated.
     */
    void moveCamera(LatLng2 latLng, int zoomLevel);
    void moveCamera(LatLng2 latLng, float zoomLevel, boolean animated);

    /**
     * The returned handle is how the overlay is later hidden, cleared or removed.
     */
    TileOverlay addTileOverlay(TileOverlayOptions2 options);

    boolean isMapServiceAvailable();

    void createMapFragment(int containerId);
}
