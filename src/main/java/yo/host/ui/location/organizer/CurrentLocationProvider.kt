/*
 * Supplies the location manager held by the host manager's model, as a no-argument function.
 */
package yo.host.ui.location.organizer

import yo.host.HostManager
import yo.lib.mp.model.location.LocationManager2

internal object CurrentLocationProvider: () -> LocationManager2 {
    override fun invoke(): LocationManager2 {
        return HostManager.getInstance().model.locationModel
    }
}
