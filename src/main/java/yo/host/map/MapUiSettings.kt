/*
 * Exposes the rotate-gesture and zoom-control flags of a Google map through the shared UiSettings
 * interface. Each getter and setter goes to the live map's settings on every call and keeps no
 * copy of its own.
 */
package yo.host.map

import rs.lib.mp.map.UiSettings as MapUiSettingsInterface

class MapUiSettings internal constructor(private val initializer: YoGoogleMapUISettingsClosure2) : MapUiSettingsInterface {
    fun getRotateGesturesEnabled(): Boolean {
        // This relies on owner.map already being assigned, which happens in onMapReady. So use it
        // only after the map has loaded.
        val uiSettings = initializer.owner.map.uiSettings
        return uiSettings.isRotateGesturesEnabled
    }

    fun getZoomControlsEnabled(): Boolean {
        val uiSettings = initializer.owner.map.uiSettings
        return uiSettings.isZoomControlsEnabled
    }

    override fun setRotateGesturesEnabled(rotateGesturesEnabled: Boolean) {
        val uiSettings = initializer.owner.map.uiSettings
        uiSettings.isRotateGesturesEnabled = rotateGesturesEnabled
    }

    override fun setZoomControlsEnabled(zoomControlsEnabled: Boolean) {
        val uiSettings = initializer.owner.map.uiSettings
        uiSettings.isZoomControlsEnabled = zoomControlsEnabled
    }
}
