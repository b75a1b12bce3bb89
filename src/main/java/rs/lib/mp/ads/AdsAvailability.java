package rs.lib.mp.ads;

/**
 * Stand-in for the ad service, which this build does not have: ads are never available.
 */
public final class AdsAvailability {
    public static final AdsAvailability INSTANCE = new AdsAvailability();

    private AdsAvailability() {
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    /** No ads run, so no reward is ever granted. */
    public void grantReward() {
    }
}
