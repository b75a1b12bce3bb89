/*
 * Offers volume steps from 0% to 100% in tens as a radio group. A click stores that step as a
 * fraction in SoundPrefs at once, so there is no separate apply when the screen stops.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.host.options.SoundPrefs;

@SuppressLint("NewApi")
public class SoundSettingsFragment extends GuidedStepFragment {

    public SoundSettingsFragment() {

    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = LocaleStrings.translate("Sound");
        String description = null;
        String breadcrumb = null;
        return new GuidanceStylist.Guidance(title, description, breadcrumb, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Action id i stands for i * 10 percent, e.g. id 7 gives 70 and stores 0.7.
        int volume = (int)action.getId() * 10;
        SoundPrefs.setVolume(volume / 100f);

        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The stored fraction is scaled to the same 0 to 100 range as the step values.
        float fVolume = SoundPrefs.getVolume() * 100;

        for (int i = 0; i < 11; i++) {
            float iVolume = i * 10;
            String title = "" + (int)Math.floor(iVolume) + "%";

            GuidedAction action = new GuidedAction.Builder()
                .id(i)
                .title(title)
                .checkSetId(1)
                .build();

            // Checks every step within 10 points of the stored volume; e.g. 0.45 (45) matches both
            // 40 and 50, while an exact 0.5 matches only 50.
            if (Math.abs(fVolume - iVolume) < 10) {
                action.setChecked(true);
            }

            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

}
