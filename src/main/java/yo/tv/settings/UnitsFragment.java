/*
 * Lists a unit system entry followed by one entry per aspect in AspectNames.ASPECT_IDS, each
 * describing the unit currently chosen for it. Clicks open UnitSystemFragment for id 1, or an
 * AspectSettingsFragment carrying the aspect id for ids 2 to 7. onStart refreshes every
 * description from the current system when the user returns from those steps. onStop validates the
 * "custom" system and invalidates the writable Options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.AspectNames;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystem;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;
import yo.app.R;
import yo.app.TextFormatter;
import yo.lib.model.repository.Options;

@SuppressLint("NewApi")
public class UnitsFragment extends GuidedStepFragment {
    /**
     * Action ids for the aspect entries, taken by position: aspect i gets ACTION_IDS[i], and
     * onGuidedActionClicked maps each id back to an aspect id, so both must follow the order of
     * ASPECT_IDS.
     */
    private static final int[] ACTION_IDS = new int[]{2, 3, 4, 5 ,6, 7};
    private GuidedAction unitSystemAction;
    private boolean aspectOpened = false;

    public UnitsFragment() {
    }

    private void openAspect(String id) {
        aspectOpened = true;

        FragmentManager fragmentManager = getFragmentManager();
        Bundle bundle = new Bundle();
        // AspectSettingsFragment reads this key in onCreateActions to learn which aspect to list.
        bundle.putString(AspectSettingsFragment.ARG_ASPECT_ID, id);
        AspectSettingsFragment fragment = new AspectSettingsFragment();
        fragment.setArguments(bundle);
        GuidedStepFragment.add(fragmentManager, fragment);
    }

    private void applyCustomSystem() {
        // Runs on every stop, whether or not anything changed in the sub-steps.
        UnitSystems.findById("custom").validate();
        Options.getWrite().invalidate();
    }

    private void refreshAspectLabels(UnitSystem unitSystem) {
        List<GuidedAction> actions = getActions();
        // Walks the aspects in the same order onCreateActions added them, so aspect i sits at
        // action i + 1.
        for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
            String aspectId = AspectNames.ASPECT_IDS[i];

            String unitTitle;
            if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
                // Any pressure level other than "sea" is shown as location level.
                String tag = CommonUtils.safeEquals(unitSystem.getPressureLevel(), "sea") ? "Sea level" : "Location level";
                unitTitle = LocaleStrings.translate(tag);
            } else {
                String unifName = unitSystem.getUnit(aspectId);
                // The description shows the unit's raw postfix, passed through translate, rather
                // than the unit id itself.
                unifName = UnitLabels.getRawPostfix(unifName);
                unitTitle = LocaleStrings.translate(unifName);
            }

            // The first action is the unit system entry
            actions.get(i + 1).setDescription(unitTitle);
        }
    }

    private String getConditionsSummary() {
        return TextFormatter.describeConditions();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {

        String title = "Units";
        title = LocaleStrings.translate(title);
        String breadcrumb = getString(R.string.app_name);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        FragmentManager fragmentManager = getFragmentManager();
        int id = (int)action.getId();

        switch (id) {
            case 1:
                // Id 1 opens the preset list; the other ids pass their aspect id into openAspect.
                GuidedStepFragment.add(fragmentManager, new UnitSystemFragment());
                break;
            case 2:
                openAspect("temperature");
                break;
            case 3:
                openAspect("wind_speed");
                break;
            case 4:
                openAspect("pressure");
                break;
            case 5:
                openAspect("pressureLevel");
                break;
            case 6:
                openAspect("distance");
                break;
            case 7:
                openAspect("rain_rate");
                break;
            default:
                break;
        }

        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();

        String conditions = getConditionsSummary();
        // Refreshed here because sub-steps pushed from this menu may have changed the units while
        // this step was stopped.
        unitSystemAction.setDescription(conditions);

        UnitSystem unitSystem = UnitSystems.getCurrent();
        refreshAspectLabels(unitSystem);
    }

    @Override
    public void onStop() {
        super.onStop();
        applyCustomSystem();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        String systemTitle = LocaleStrings.translate("Unit system:");
        int lastI = systemTitle.lastIndexOf(":");
        if (lastI != -1) {
            systemTitle = systemTitle.substring(0, lastI);
        }
        systemTitle.trim();
        // The part before the colon is translated a second time, as in UnitSystemFragment.
        systemTitle = LocaleStrings.translate(systemTitle);

        String conditions = getConditionsSummary();
        unitSystemAction = new GuidedAction.Builder(getActivity())
            .id(1)
            .title(systemTitle)
            .description(conditions)
            .build();
        actions.add(unitSystemAction);

        // Descriptions are read from whichever system is current, preset or custom.
        UnitSystem unitSystem = UnitSystems.getCurrent();

        // The loop bound is ASPECT_IDS.length, while ACTION_IDS and ASPECT_NAMES are read at the
        // same index, so those arrays need at least as many entries.
        for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
            int id = ACTION_IDS[i];
            String name = AspectNames.ASPECT_NAMES[i];
            String aspectId = AspectNames.ASPECT_IDS[i];

            String unitTitle;
            if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
                String tag = (CommonUtils.safeEquals(unitSystem.getPressureLevel(), "sea")) ? "Sea level" : "Location level";
                unitTitle = LocaleStrings.translate(tag);
            } else {
                String unifName = unitSystem.getUnit(aspectId);
                unifName = UnitLabels.getRawPostfix(unifName);
                unitTitle = LocaleStrings.translate(unifName);
            }


            GuidedAction.Builder actionBuilder =
                new GuidedAction.Builder(getActivity())
                .id(id)
                .title(LocaleStrings.translate(name))
                .description(unitTitle);

            actions.add(actionBuilder.build());
        }

        super.onCreateActions(actions, savedInstanceState);
    }
}
