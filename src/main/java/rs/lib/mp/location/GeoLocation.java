/*
 * Read-only wrapper around an Android Location. Every getter reads straight from the wrapped
 * object, so accuracy is in meters and time is milliseconds since the Unix epoch, as Location
 * reports them.
 */
package rs.lib.mp.location;

import android.location.Location;

public final class GeoLocation {
    private final Location nativeLocation;

    public GeoLocation(Location nativeLocation) {
        this.nativeLocation = nativeLocation;
    }

    public final float getAccuracy() {
        return this.nativeLocation.getAccuracy();
    }

    public final double getAltitude() {
        return this.nativeLocation.getAltitude();
    }

    public final double getLatitude() {
        return this.nativeLocation.getLatitude();
    }

    public final double getLongitude() {
        return this.nativeLocation.getLongitude();
    }

    public final Location getNativeLocation() {
        return this.nativeLocation;
    }

    public final long getTime() {
        return this.nativeLocation.getTime();
    }
}
