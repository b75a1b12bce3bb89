/*
 * Snapshot of the map area on screen, returned by MapApi.getVisibleRegion: a bounding box plus
 * four corner coordinates of the view. Only the bounds have a getter.
 */
package rs.lib.mp.map;

import kotlin.jvm.internal.Intrinsics;

public final class VisibleRegion2 {
    private final LatLngBounds2 bounds;

    public final LatLngBounds2 getBounds() {
        return this.bounds;
    }

    /**
     * The corner fields have no getters; they take part only in equals, hashCode and toString.
     */
    private final LatLng2 farRight;
    private final LatLng2 nearRight;
    private final LatLng2 nearLeft;
    private final LatLng2 farLeft;

    public VisibleRegion2(LatLngBounds2 bounds, LatLng2 farRight, LatLng2 nearRight, LatLng2 nearLeft, LatLng2 farLeft) {
        this.bounds = bounds;
        this.farRight = farRight;
        this.nearRight = nearRight;
        this.nearLeft = nearLeft;
        this.farLeft = farLeft;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof VisibleRegion2) {
                VisibleRegion2 other = (VisibleRegion2)o;
                // All five fields must match, and Intrinsics.areEqual counts two nulls as equal;
                // LatLngBounds2 does not override equals, so bounds match only when they are the
                // same instance.
                if (Intrinsics.areEqual(this.bounds, other.bounds) && Intrinsics.areEqual(this.farRight, other.farRight) && Intrinsics.areEqual(this.nearRight, other.nearRight) && Intrinsics.areEqual(this.nearLeft, other.nearLeft) && Intrinsics.areEqual(this.farLeft, other.farLeft)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        LatLngBounds2 bounds = this.bounds;
        // Chains the five fields with multiplier 31, bounds first, with a null field adding 0.
        // Because LatLngBounds2 keeps the identity-based hashCode, regions whose bounds are
        // distinct objects with equal corners usually hash differently.
        int result = ((bounds != null ? bounds.hashCode() : 0) * 31 + (this.farRight != null ? this.farRight.hashCode() : 0)) * 31;
        LatLng2 corner = this.nearRight;
        result = (result + (corner != null ? corner.hashCode() : 0)) * 31;
        corner = this.nearLeft;
        result = (result + (corner != null ? corner.hashCode() : 0)) * 31;
        corner = this.farLeft;
        return result + (corner != null ? corner.hashCode() : 0);
    }

    public String toString() {
        return "YoVisibleRegion(bounds=" + this.bounds + ", farRight=" + this.farRight + ", nearRight=" + this.nearRight + ", nearLeft=" + this.nearLeft + ", farLeft=" + this.farLeft + ")";
    }
}
