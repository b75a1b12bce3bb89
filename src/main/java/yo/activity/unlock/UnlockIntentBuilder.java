package yo.activity.unlock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import yo.host.startup.HostModel;

/**
 * Builds the intent of the unlock screen: the store's upgrade page, told which feature asked for it,
 * whether the general full-version offer is meant and whether the calling screen closes after.
 */
public class UnlockIntentBuilder {
    public static final String EXTRA_FEATURE_ID = "featureId";
    public static final String EXTRA_FULL_VERSION = "fullVersion";
    public static final String EXTRA_FINISH = "finish";

    public static Intent build(Context context, int featureId, boolean fullVersion, boolean finish) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HostModel.getUpgradeUrl()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FEATURE_ID, featureId);
        intent.putExtra(EXTRA_FULL_VERSION, fullVersion);
        intent.putExtra(EXTRA_FINISH, finish);
        return intent;
    }
}
