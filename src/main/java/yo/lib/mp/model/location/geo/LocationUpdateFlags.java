/*
 * Pending-change record for GeoLocationInfo; its string and timestamp setters set changed.
 */
package yo.lib.mp.model.location.geo;

public final class LocationUpdateFlags {
	public boolean changed;

	public LocationUpdateFlags() {
	}
}
