/*
 * Shows a single-choice list of the allowed values for one unit aspect, whose id comes from the
 * fragment arguments, and writes the pick into the "custom" unit system when the screen stops.
 * onCreateActions reads the aspect id and builds aspectValues, with one checkable action per value
 * whose action id is its array index. onGuidedActionClicked maps that index back to a value.
 * onStart checks the current value again, and onStop calls applySelection, which writes only when
 * a click happened since the last start. The "pressureLevel" aspect is read, listed and written
 * apart from real units.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.AspectNames;
import rs.lib.mp.units.UnitMap;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitSystem;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;
import yo.app.R;

public class AspectSettingsFragment extends GuidedStepFragment {
    private static final String[] UNIT_SYSTEM_IDS = new String[] {"us", "metric", "uk", "finland", "russia"};
    /**
     * Values listed by this screen, in action order: index i holds the value behind the action
     * with id i.
     */
    private String[] aspectValues;
    public static String ARG_ASPECT_ID = "aspectId";
    private String aspectId;
    private String selectedValue;
    /**
     * Set by a click and cleared in each onStart, so leaving the screen without clicking writes
     * nothing.
     */
    private boolean selectionChanged = false;

    public AspectSettingsFragment() {
    }

    private void applySelection() {
        // With no click since onStart, the unit systems are left untouched.
        if (!selectionChanged) return;

        // The pick always goes into the "custom" system, which is then made current, so changing
        // one aspect switches the user from any preset system to custom.
        UnitSystem unitSystem = UnitSystems.findById("custom");
        if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
            unitSystem.setPressureLevel(selectedValue);
        } else {
            unitSystem.setUnit(aspectId, selectedValue);
        }
        unitSystem.validate();
        UnitSystems.setCurrent("custom");
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = AspectNames.getAspectName(this.aspectId);
        return new GuidanceStylist.Guidance(LocaleStrings.translate(title), null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The action id was set to the array index in onCreateActions, so it indexes aspectValues
        // directly.
        int index = (int)action.getId();
        this.selectedValue = this.aspectValues[index];
        selectionChanged = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset here so that only clicks made during this visit are applied in onStop.
        selectionChanged = false;

        UnitSystem unitsSystem = UnitSystems.getCurrent();
        if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
            selectedValue = unitsSystem.getPressureLevel();
        } else {
            selectedValue = unitsSystem.getUnit(aspectId);
        }
        // A current value missing from the list falls back to checking the first action; e.g. with
        // values [a, b] and current c, indexOf gives -1 and action 0 is checked.
        int selectedIndex = Arrays.asList(aspectValues).indexOf(selectedValue);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        GuidedAction action = getActions().get(selectedIndex);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        applySelection();
    }


    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Precondition: the fragment was created with arguments holding ARG_ASPECT_ID, as
        // UnitsFragment.openAspect sets them.
        this.aspectId = arguments.getString(ARG_ASPECT_ID);

        UnitSystem unitSystem = UnitSystems.getCurrent();
        if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
            selectedValue = unitSystem.getPressureLevel();
            this.aspectValues = new String[] {"sea", "location"};
        } else {
            selectedValue = unitSystem.getUnit(aspectId);
            // Unit choices are the key set of the dimension's unit map, so the listing order
            // follows that map's key order.
            Map<String, Object> unitNames = UnitMap.getShared().getDimensionUnits(aspectId);
            aspectValues = new String[unitNames.size()];
            unitNames.keySet().toArray(aspectValues);
        }

        for (int i = 0; i < aspectValues.length; i++) {
            String value = aspectValues[i];
            String unitName;
            if (CommonUtils.safeEquals(aspectId, "pressureLevel")) {
                // Any value other than "sea" is labelled as location level.
                String tag = "sea".equals(value) ? "Sea level" : "Location level";
                tag = LocaleStrings.translate(tag);
                unitName = tag;
            } else {
                String unitPostfix = UnitLabels.getPostfix(value);
                unitName = unitPostfix;
            }

            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity())
                .id(i)
                .title(unitName)
                .checkSetId(1);
            GuidedAction action = actionBuilder.build();

            if (CommonUtils.safeEquals(value, selectedValue)) {
                action.setChecked(true);
            }

            actions.add(action);
        }
        super.onCreateActions(actions, savedInstanceState);
    }
}
