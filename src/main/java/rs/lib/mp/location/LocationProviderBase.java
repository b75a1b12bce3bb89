/*
 * Task that carries a location result: subclasses store it with setLocation before finishing, and
 * LocationMonitor.createProvider reads it when the task finishes.
 */
package rs.lib.mp.location;

import rs.lib.mp.task.Task2;

public abstract class LocationProviderBase extends Task2 {
    private GeoLocation location;

    public final GeoLocation getLocation() {
        return this.location;
    }

    public final void setLocation(GeoLocation geoLocation) {
        this.location = geoLocation;
    }
}
