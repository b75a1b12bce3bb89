/*
 * Immutable latitude and longitude pair used as the coordinate type across the map API, with
 * equality and hashing based on the exact bits of both doubles.
 */
package rs.lib.mp.map;

public final class LatLng2 {
    private final double latitude;
    private final double longitude;

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public LatLng2(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LatLng2) {
                LatLng2 other = (LatLng2)o;
                // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
                // ==, which keeps equals consistent with the doubleToLongBits hash.
                if (Double.compare(this.latitude, other.latitude) == 0 && Double.compare(this.longitude, other.longitude) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        long longBits = Double.doubleToLongBits(this.latitude);
        // Folds each 64-bit pattern to 32 bits by XOR of its high and low halves, then combines
        // latitude and longitude with multiplier 31.
        int result = (int)(longBits ^ longBits >>> 32);
        longBits = Double.doubleToLongBits(this.longitude);
        return result * 31 + (int)(longBits ^ longBits >>> 32);
    }

    public String toString() {
        return "YoLatLng(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }
}
