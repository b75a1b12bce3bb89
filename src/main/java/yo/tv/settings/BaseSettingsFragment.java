/*
 * Base for settings steps that report whether they are top level and can pop the fragment back
 * stack.
 */
package yo.tv.settings;

import android.app.Activity;

import androidx.leanback.app.GuidedStepFragment;

public abstract class BaseSettingsFragment extends GuidedStepFragment {

    public abstract boolean isTopLevel();

    protected void goBack() {
        Activity activity = getActivity();
        // Outside TvSettingsActivity, goBack does nothing.
        if (activity instanceof TvSettingsActivity) {
            ((TvSettingsActivity)activity).getFragmentManager().popBackStack();
        }
    }

}
