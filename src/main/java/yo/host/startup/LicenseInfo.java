package yo.host.startup;

import rs.lib.mp.x.Event;
import app.event.Signal;
import yo.host.billing.Billing;
import yo.host.model.LicenseManager;

/**
 * The licence and purchase state of this install: the edition of the build, and what the store
 * says was bought (read through Billing). Paid features are unlocked only by a purchase or an
 * active subscription; onChange is dispatched when the state changes.
 */
public class LicenseInfo {
    /** Forecast days shown while the paid features are locked. */
    private static final int LOCKED_FORECAST_DAYS = 3;

    public final Signal<Event> onChange = new Signal<>();

    private HostModel.Edition edition = HostModel.Edition.FREE;
    private boolean fullVersionBought;
    private boolean subscribed;

    public void setEdition(HostModel.Edition edition) {
        if (this.edition == edition) return;
        this.edition = edition;
        LicenseManager.license = edition == HostModel.Edition.UNLIMITED ? LicenseManager.LicenseType.UNLIMITED : LicenseManager.LicenseType.FREE;
        onChange.dispatch(null);
    }

    /** Reads the purchases from the store. */
    public void readPurchases() {
        boolean fullVersion = Billing.isFullVersionBought();
        boolean subscription = Billing.isSubscribed();
        if (fullVersion == fullVersionBought && subscription == subscribed) return;
        fullVersionBought = fullVersion;
        subscribed = subscription;
        onChange.dispatch(null);
    }

    public boolean isUnlocked() {
        return fullVersionBought || subscribed;
    }

    public boolean isFree() {
        return !isUnlocked();
    }

    public boolean hasSubscription() {
        return subscribed;
    }

    public boolean isSubscriptionActive() {
        return subscribed;
    }

    /** Paid features come from the subscription alone, not from a one-time purchase. */
    public boolean isSubscriptionPowered() {
        return subscribed && !fullVersionBought;
    }

    /** Only the free edition sells the upgrade inside the app; the other opens the store page. */
    public boolean isPurchaseAvailable() {
        return edition == HostModel.Edition.FREE;
    }

    public boolean isFullVersionOfferEnabled() {
        return edition == HostModel.Edition.FREE && !isUnlocked();
    }

    public boolean isTrialSupported() {
        return edition == HostModel.Edition.FREE && !subscribed;
    }

    /** -1 means no limit. */
    public int getLimitedDaysCount() {
        return isUnlocked() ? -1 : LOCKED_FORECAST_DAYS;
    }

    public boolean isAdSupported() {
        return edition == HostModel.Edition.FREE;
    }

    /** Ads, and so the consent for them, apply to this install. */
    public boolean isEligible() {
        return isAdSupported() && !isUnlocked();
    }

    /** A copy of the paid edition that the store has not confirmed. */
    public boolean isBlocked() {
        return edition == HostModel.Edition.UNLIMITED && !isUnlocked();
    }

    public boolean isLockingEnabled() {
        return !isUnlocked();
    }

}
