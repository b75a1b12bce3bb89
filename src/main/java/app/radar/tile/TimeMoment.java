package app.radar.tile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.time.Clock;

/**
 * A specific point in time with an associated [RadarLayer].
 * Provides a formatted [label] and the raw [timeMillis].
 *
 * @property isNow true if this moment represents the current time.
 */
public final class TimeMoment {
    public final RadarLayer api;
    public boolean isNow;
    private final String label;
    private final long timeMillis;

    public TimeMoment(long timeMillis, RadarLayer api, boolean isNow) {
        Intrinsics.checkNotNullParameter(api, "api");
        this.timeMillis = timeMillis;
        this.api = api;
        this.isNow = isNow;
        // A null label fails construction, so every instance has a non-null label.
        String l = Clock.formatTime(timeMillis);
        if (l == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.label = l;
    }

    public final String getLabel() { return this.label; }

    public final long getTimeMillis() { return this.timeMillis; }

    @Override
    public boolean equals(Object other) {
        // Comparing to null or any other type throws instead of returning false, so instances must
        // not be mixed in collections with other types.
        if (!(other instanceof TimeMoment)) {
            throw new IllegalStateException("Check failed.");
        }
        // Only the time is compared; layer and isNow are ignored.
        return this.timeMillis == ((TimeMoment) other).timeMillis;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the millis.
        return (int) this.timeMillis;
    }

    @Override
    public String toString() {
        return this.label + ", isNow=" + this.isNow;
    }

    public TimeMoment(long timeMillis, RadarLayer api, boolean isNow, int defaultMask, DefaultConstructorMarker marker) {
        // Bit 2 defaults the layer to RALLELIX_PRECIP_FORECAST; bit 4 defaults isNow to false.
        this(timeMillis, (defaultMask & 2) != 0 ? RadarLayer.RALLELIX_PRECIP_FORECAST : api, (defaultMask & 4) != 0 ? false : isNow);
    }
}
