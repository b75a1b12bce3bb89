package yo.host.billing;

import yo.host.HostManager;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. The store answers that
 * nothing was bought and no subscription runs. start() hands the answer to the licence state.
 */
public class Billing {
    public static boolean isFullVersionBought() {
        return false;
    }

    public static boolean isSubscribed() {
        return false;
    }

    /** The store stand-in offers no direct purchase. */
    public boolean isDirectPurchaseEnabled() {
        return false;
    }

    public void start() {
        HostManager.getInstance().getModel().getInfoRegistry().readPurchases();
    }
}
