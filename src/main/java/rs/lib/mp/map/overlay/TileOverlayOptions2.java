/*
 * Settings that MapApi.addTileOverlay uses to build a tile layer: the TileProvider2 that supplies
 * tile bytes, a transparency, initial visibility, a string id and a main-thread flag. The full
 * constructor stores the values as given, while the mask form swaps in defaults for flagged
 * parameters and then delegates to it.
 */
package rs.lib.mp.map.overlay;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TileOverlayOptions2 {
    private final TileProvider2 provider;
    private final float transparency;
    private final boolean visible;
    private final String id;
    private final boolean workInMainThread;

    public final TileProvider2 getProvider() {
        return this.provider;
    }

    public final float getTransparency() {
        return this.transparency;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final boolean isWorkInMainThread() {
        return this.workInMainThread;
    }

    public TileOverlayOptions2(TileProvider2 provider, float transparency, boolean visible, String id, boolean workInMainThread) {
        this.provider = provider;
        this.transparency = transparency;
        this.visible = visible;
        this.id = id;
        this.workInMainThread = workInMainThread;
    }

    // Default-argument constructor: bits set in the mask select the default value of that parameter
    public TileOverlayOptions2(TileProvider2 provider, float transparency, boolean visible, String id, boolean workInMainThread, int mask, DefaultConstructorMarker marker) {
        // Bit 2 sets transparency to 0, bit 4 sets visible to true and bit 16 sets
        // workInMainThread to true, while provider and id are always passed unchanged. Example:
        // mask 6 with transparency 0.5 and visible false yields 0.0 and true, keeping the given
        // workInMainThread.
        this(provider, (mask & 2) != 0 ? 0.0F : transparency, (mask & 4) != 0 ? true : visible, id, (mask & 16) != 0 ? true : workInMainThread);
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TileOverlayOptions2) {
                TileOverlayOptions2 other = (TileOverlayOptions2)o;
                // Every field must match; the provider is compared through its own equals, so
                // distinct provider instances differ unless their type overrides equals.
                if (Intrinsics.areEqual(this.provider, other.provider) && Float.compare(this.transparency, other.transparency) == 0 && this.visible == other.visible && Intrinsics.areEqual(this.id, other.id) && this.workInMainThread == other.workInMainThread) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        TileProvider2 provider = this.provider;
        // Booleans add 1 or 0, and nulls add 0. Example: null provider, transparency 0, visible
        // true, null id and workInMainThread false give ((0 + 1) * 31 + 0) * 31 + 0 = 961.
        int result = ((provider != null ? provider.hashCode() : 0) * 31 + Float.floatToIntBits(this.transparency)) * 31;
        result = (result + (this.visible ? 1 : 0)) * 31;
        String id = this.id;
        result = (result + (id != null ? id.hashCode() : 0)) * 31;
        return result + (this.workInMainThread ? 1 : 0);
    }

    public String toString() {
        return "YoTileOverlayOptions(provider=" + this.provider + ", transparency=" + this.transparency + ", visible=" + this.visible + ", id=" + this.id + ", workInMainThread=" + this.workInMainThread + ")";
    }
}
