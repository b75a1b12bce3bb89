/*
 * Immutable latitude and longitude pair; EquatorialPoint and RiseSetCalculator pass both values
 * through degreesToRadians. toString reports a NaN coordinate as missing.
 */
package rs.lib.mp.astro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GeoPoint {
    public static final Companion EMPTY_FACTORY = new Companion(null);
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns a new instance with the same values; both fields are final, so the copy can stand in
     * for the original.
     */
    public final GeoPoint copy() {
        return new GeoPoint(this.latitude, this.longitude);
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public String toString() {
        // Either coordinate being NaN yields "Missing"; otherwise the text looks like (lat=1.5,
        // lon=-2.0).
        if (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)) {
            return "Missing";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(lat=");
        sb.append(this.latitude);
        sb.append(", lon=");
        sb.append(this.longitude);
        sb.append(")");
        String stringBuilder = sb.toString();
        Intrinsics.checkNotNullExpressionValue(stringBuilder, "sb.toString()");
        return stringBuilder;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
