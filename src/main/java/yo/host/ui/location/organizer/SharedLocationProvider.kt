/*
 * Supplies the location manager from the shared ModelHolder, as a no-argument function.
 */
package yo.host.ui.location.organizer

import common.core.shared.lib.model.ModelHolder
import yo.lib.mp.model.location.LocationManager2

internal object SharedLocationProvider: () -> LocationManager2 {
    override fun invoke(): LocationManager2 {
        return (ModelHolder.getLocationModel())
    }
}
