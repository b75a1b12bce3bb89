/*
 * Lets the user pick one of five preset unit systems from a radio list and makes the picked one
 * current when the screen stops. The action id is the index into UNIT_SYSTEM_IDS, and
 * selectedSystemId holds the choice between a click and the stop. onStart resets selectedSystemId
 * to the current system, so leaving without a click applies that same system again.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;
import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {
    /**
     * Listing order of the presets; action id i maps to entry i.
     */
    private static final String[] UNIT_SYSTEM_IDS = new String[] {"us", "metric", "uk", "finland", "russia"};
    private String selectedSystemId;

    public UnitSystemFragment() {
    }

    private void applySystem() {
        UnitSystems.setCurrent(selectedSystemId);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = LocaleStrings.translate("Unit system:");
        // Drops the text from the last colon on, e.g. "Unit system:" becomes "Unit system", and
        // the remainder is translated again below.
        int lastI = title.lastIndexOf(":");
        if (lastI != -1) {
            title = title.substring(0, lastI);
        }
        title.trim();
        return new GuidanceStylist.Guidance(LocaleStrings.translate(title), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int)action.getId();
        selectedSystemId = UNIT_SYSTEM_IDS[index];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String currentSystemId = UnitSystems.getCurrent().getId();
        // A current system outside this list, such as "custom", checks the first preset on screen
        // while selectedSystemId keeps the current id, so stopping without a click keeps that
        // system current.
        int selectedIndex = Arrays.asList(UNIT_SYSTEM_IDS).indexOf(currentSystemId);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        GuidedAction action = getActions().get(selectedIndex);
        action.setChecked(true);
        this.selectedSystemId = currentSystemId;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, clicked or not, with whatever selectedSystemId holds.
        applySystem();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        this.selectedSystemId = UnitSystems.getCurrent().getId();

        for (int i = 0; i < UNIT_SYSTEM_IDS.length; i++) {
            String systemId = UNIT_SYSTEM_IDS[i];
            // Display names come from each preset's UnitSystem object and are then passed through
            // translate.
            String title = UnitSystems.findById(systemId).getDisplayName();
            title = LocaleStrings.translate(title);
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity())
                .id(i)
                .title(title)
                .checkSetId(1);
            GuidedAction action = actionBuilder.build();

            if (CommonUtils.safeEquals(systemId, selectedSystemId)) {
                action.setChecked(true);
            }

            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

}
