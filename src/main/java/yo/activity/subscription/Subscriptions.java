package yo.activity.subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import yo.host.billing.Billing;

/**
 * The user's subscriptions as the store's billing answers them.
 */
public class Subscriptions {
    private static final String MANAGE_URL = "https://play.google.com/store/account/subscriptions";

    /**
     * The subscription that runs now, or null when the store reports none.
     */
    public static Subscription getCurrent() {
        return Billing.isSubscribed() ? new Subscription() : null;
    }

    /**
     * Opens the store's page where the user manages (or cancels) the subscription.
     */
    public static Intent createManageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MANAGE_URL));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
