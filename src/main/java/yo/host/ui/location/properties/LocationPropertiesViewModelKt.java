/*
 * Declares the private log tag for the location properties view model.
 */
package yo.host.ui.location.properties;

public final class LocationPropertiesViewModelKt {
    private static final String LOG_TAG = "LocationPropertiesViewModel";
}
