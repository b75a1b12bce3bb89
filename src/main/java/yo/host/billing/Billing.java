package yo.host.billing;

import yo.host.HostManager;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. The store answers that
 * nothing was bought and no subscription runs; only a test's own call to setPurchasesForTest
 * changes that. start() hands the answer to the licence state.
 */
public class Billing {
    private static boolean fullVersionBought;
    private static boolean subscribed;

    public static boolean isFullVersionBought() {
        return fullVersionBought;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    /** For tests only: what the store will answer from now on. */
    public static void setPurchasesForTest(boolean fullVersion, boolean subscription) {
        fullVersionBought = fullVersion;
        subscribed = subscription;
    }

    /** The store stand-in offers no direct purchase. */
    public boolean isDirectPurchaseEnabled() {
        return false;
    }

    public void start() {
        HostManager.getInstance().getModel().getInfoRegistry().readPurchases();
    }
}
