/*
 * Immutable pair of a map target coordinate and a float zoom, returned by MapApi.getCameraPosition
 * and passed to camera-change listeners.
 */
package rs.lib.mp.map;

public final class CameraPosition2 {
    private final LatLng2 target;
    private final float zoom;

    public final LatLng2 getTarget() {
        return this.target;
    }

    public final float getZoom() {
        return this.zoom;
    }

    public CameraPosition2(LatLng2 target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
