/*
 * The TV activity: it inflates the TV layout and forwards back presses and new intents to the root
 * fragment it finds by id. When that fragment declines a back press, the default handling runs.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.DeviceProfile;

import yo.app.R;

public class TvActivity extends FragmentActivity {

    public TvActivity() {
        // The leanback flag is set at construction, before onCreate inflates the layout and its
        // fragments.
        DeviceProfile.isLeanback = true;
    }

    @Override
    public void onBackPressed() {
        TvRootFragment fragment = (TvRootFragment)getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // The cast assumes the root fragment exists in the layout; handleBack returning false lets
        // the activity handle back as usual.
        if (!fragment.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        TvRootFragment f  = (TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // Each new intent delivered to the existing activity goes to the root fragment, which must
        // be present.
        f.handleIntent(intent);
    }
}
