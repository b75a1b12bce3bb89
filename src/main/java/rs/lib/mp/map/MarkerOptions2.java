/*
 * Describes a marker to add, built either from a resource id or from a bitmap object, with a
 * position and an alpha.
 */
package rs.lib.mp.map;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerOptions2 {
    private final int iconResId;
    private final LatLng2 position;
    private final float alpha;
    private String title;

    /**
     * Stays null when the resource-id constructor is used.
     */
    private Object bitmap = null;

   public final Object getBitmap() {
        return bitmap;
    }


    public final int getIconResId() {
        return this.iconResId;
    }

    public final LatLng2 getPosition() {
        return this.position;
    }

    public final String getTitle() {
        return this.title;
    }

    public MarkerOptions2(int iconResId, LatLng2 position, float alpha) {
        this.iconResId = iconResId;
        this.position = position;
        this.alpha = alpha;
    }

    public MarkerOptions2(Object bitmap, LatLng2 position, float alpha) {
        // Options built from a bitmap therefore report iconResId 0.
        this(0, position, alpha);
        this.bitmap = bitmap;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MarkerOptions2) {
                MarkerOptions2 other = (MarkerOptions2)o;
                // Only iconResId, position and alpha are compared; bitmap and title take no part
                // here or in hashCode.
                if (this.iconResId == other.iconResId && Intrinsics.areEqual(this.position, other.position) && Float.compare(this.alpha, other.alpha) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = this.iconResId * 31;
        LatLng2 position = this.position;
        // Example: iconResId 2 with a null position gives (62 + 0) * 31, that is 1922, plus the
        // bits of alpha.
        return (result + (position != null ? position.hashCode() : 0)) * 31 + Float.floatToIntBits(this.alpha);
    }

    public String toString() {
        return "YoMarkerOptions(iconResId=" + this.iconResId + ", position=" + this.position + ", alpha=" + this.alpha + ")";
    }
}
