package yo.tv.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

/**
 * The TV settings: a stack of guided steps, the main menu at its root.
 */
public class TvSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new MainSettingsFragment(), android.R.id.content);
        }
    }

    /**
     * Back on a step below the main menu goes back one step (the steps stand in the back stack);
     * on the main menu it closes the settings.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
