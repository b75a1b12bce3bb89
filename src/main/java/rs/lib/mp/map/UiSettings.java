/*
 * Toggles for the map's rotate gestures and on-screen zoom controls, obtained from
 * MapApi.getUISettings.
 */
package rs.lib.mp.map;

public interface UiSettings {
    void setRotateGesturesEnabled(boolean enabled);
    void setZoomControlsEnabled(boolean enabled);
}
