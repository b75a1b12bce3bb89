/*
 * Describes something to launch by an int type, optional extras and a uri that no constructor
 * sets.
 */
package yo.host.ui.landscape.state.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.net.Uri;
import android.os.Bundle;

public final class LaunchRequest {
    public Bundle extras;
    public Uri uri;
    public int type;

    public LaunchRequest() {
        // Mask 3 sets both bits, giving type 0 and null extras.
        this(0, null, 3);
    }

    public LaunchRequest(int type, Bundle extras) {
        this.type = type;
        this.extras = extras;
    }

    // Bit 1 of the mask falls back to type 0, bit 2 to no extras.
    public LaunchRequest(int type, Bundle extras, int defaultsMask) {
        // Example: mask 2 with type 5 keeps type 5 and drops the extras.
        this((defaultsMask & 1) != 0 ? 0 : type, (defaultsMask & 2) != 0 ? null : extras);
    }

    /**
     * The marker is ignored; it only makes this signature distinct.
     */
    public LaunchRequest(int type, Bundle extras, int defaultsMask, DefaultConstructorMarker marker) {
        this(type, extras, defaultsMask);
    }
}
