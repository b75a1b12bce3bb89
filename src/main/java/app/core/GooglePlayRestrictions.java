package app.core;

import util.MemoryInfo;

/**
 * A "pure" device has no Google Play services, so what needs them (such as background rain
 * checks through them) is off.
 */
public final class GooglePlayRestrictions {
    public static final boolean isPure = MemoryInfo.isGmsUnavailable();

    private GooglePlayRestrictions() {
    }
}
