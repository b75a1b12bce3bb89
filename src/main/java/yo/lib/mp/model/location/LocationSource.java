/*
 * Abstract holder of a GeoLocation plus a ready flag: applyData sets both together, getData and
 * isReady read them back, and reset clears the state as each subclass defines it.
 */
package yo.lib.mp.model.location;

import rs.lib.mp.location.GeoLocation;

public abstract class LocationSource {
    public abstract void reset();

    public abstract void applyData(GeoLocation value, boolean ready);

    public abstract GeoLocation getData();

    public abstract boolean isReady();
}
