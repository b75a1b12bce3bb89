package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import java.util.Map;

import app.host.BaseActivity;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.units.AspectNames;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitMap;
import rs.lib.mp.units.UnitSystem;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;

import yo.app.R;
import yo.host.HostManager;

public class UnitsSettingsActivity extends BaseActivity {
    /**
     * The order here is the order of the unit-system dialog items, and index `which` maps straight
     * into this array.
     */
    private static final String[] UNIT_SYSTEMS = {"us", "metric", "uk", "finland", "russia"};

    public UnitsSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    private static String[] getUnitLabels() {
        String[] RESULT = new String[UNIT_SYSTEMS.length];
        for (int i = 0; i < RESULT.length; i++) {
            RESULT[i] = LocaleStrings.translate(UnitSystems.findById(UNIT_SYSTEMS[i]).getDisplayName());
        }
        return RESULT;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Units"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends BaseSettingsFragment {
        private String selectedUnitSystem;

        @Override
        protected void onSettingsCreate(Bundle savedInstanceState) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // a boolean "temperature" entry is dropped
            if (prefs.getAll().get("temperature") instanceof Boolean) {
                prefs.edit().remove("temperature").apply();
            }

            addPreferencesFromResource(R.xml.units_settings);

            Preference unitSystemPref = e("unit_system");
            String unitSystemPrefLabel = LocaleStrings.translate("Unit system:");
            // The trailing colon and surrounding spaces are stripped for the title, so "Unit
            // system:" becomes "Unit system". A label without a colon is only trimmed.
            int maxIndex = unitSystemPrefLabel.lastIndexOf(":");
            if (maxIndex != -1) {
                unitSystemPrefLabel = unitSystemPrefLabel.substring(0, maxIndex);
            }
            unitSystemPrefLabel = unitSystemPrefLabel.trim();
            unitSystemPref.y0(unitSystemPrefLabel);
            UnitSystem current = UnitSystems.getCurrent();
            selectedUnitSystem = current.getId();
            unitSystemPref.w0(LocaleStrings.translate(current.getDisplayName()));
            unitSystemPref.u0(p -> onUnitSystemClicked(p));

            populateAspects();
        }

        private void populateAspects() {
            PreferenceCategory category = (PreferenceCategory) e("aspects");
            category.y0(LocaleStrings.translate("Units"));

            for (int i=0;i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                ListPreference list = (ListPreference) category.H0(id);
                // pressureLevel is not a unit dimension and gets fixed sea/location choices
                // instead.
                if (CommonUtils.safeEquals(id, "pressureLevel")) {
                    configurePressureLevel(list);
                    continue;
                }
                
                Map<String, Object> units = UnitMap.getShared().getDimensionUnits(id);
                int length = units.size();
                String[] values = new String[length];
                // Values and labels come from the same key order, so labels[j] describes
                // values[j].
                units.keySet().toArray(values);

                String[] labels = new String[units.size()];
                for (int j = 0; j < length; j++) {
                    labels[j] = UnitLabels.getPostfix(values[j]);
                }

                list.T0(labels);
                list.U0(values);
                list.t0(this);

                String label = AspectNames.ASPECT_NAMES[i];
                list.y0(LocaleStrings.translate(label));
            }
        }

        private void configurePressureLevel(ListPreference list) {
            String[] values = {"sea", "location"};
            String[] labels = {LocaleStrings.translate("Sea level"), LocaleStrings.translate("Location level")};
            list.T0(labels);
            list.U0(values);
            list.t0(this);
            // The key is changed to "pressure_level", so later lookups and onPreferenceChange use
            // that key and not "pressureLevel".
            list.q0("pressure_level");

            list.y0(LocaleStrings.translate(LocaleStrings.translate("Display pressure for")));
        }

        @Override
        public void onPause() {
            // Units are saved before super.onPause.
            saveUnits();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Applied on every start so the lists show the current system, not only values kept
            // from before.
            applyUnitSet(UnitSystems.getCurrent());
        }

        private boolean onUnitSystemClicked(Preference p) {
            showUnitSystemDialog();
            // Returning false leaves the click to the dialog alone.
            return false;
        }

        private void showUnitSystemDialog() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            dialogBuilder.setItems(getUnitLabels(), (d, which) -> onUnitSystemChosen(d, which));
            android.app.AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        private void onUnitSystemChosen(DialogInterface dialog, int index) {
           selectUnitSystem(UNIT_SYSTEMS[index]);
        }

        private void selectUnitSystem(String id) {
            selectedUnitSystem = id;
            UnitSystem uu = UnitSystems.findById(id);
            applyUnitSet(uu);
        }

        private void updatePressureLevelSummary(String value) {
            ListPreference list = (ListPreference)e("pressure_level");
            list.V0(value);
            // Any value other than "sea" is labelled as location level.
            String label = "sea".equals(value) ? "Sea level" : "Location level";
            list.w0(LocaleStrings.translate(label));
        }

        /**
         * Pushes one system's units into every list and its summary. It does not save them;
         * saveUnits does that on pause.
         */
        private void applyUnitSet(UnitSystem unitSystem) {
            for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                ListPreference list = (ListPreference) e(id);

                if (CommonUtils.safeEquals(id, "pressureLevel")) continue;

                String value = unitSystem.getUnit(id);
                list.V0(value);
                int valueIndex = list.N0(value);
                // A system unit missing from the list's values is a hard failure, so those two
                // must agree.
                if (valueIndex == -1) throw new RuntimeException("unitIndex = -1, unitId=" + value + ", aspectId=" + id);

                String postfix = list.O0()[valueIndex].toString();
                list.w0(LocaleStrings.translate(postfix));
            }
            updatePressureLevelSummary(unitSystem.getPressureLevel());
            String label = unitSystem.getDisplayName();
            e("unit_system").w0(LocaleStrings.translate(label));
        }

        private void saveUnits() {
            UnitSystems.setCurrent(selectedUnitSystem);
            UnitSystem customUnitSystem = UnitSystems.findById("custom");
            customUnitSystem.validate();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.o();

            UnitSystem u = UnitSystems.findById("custom");
            if (!CommonUtils.safeEquals(selectedUnitSystem, "custom")) {
                saveCustomUnits();
                e("unit_system").w0(LocaleStrings.translate(u.getDisplayName()));
            }
            selectedUnitSystem = "custom";

            ListPreference list = (ListPreference) preference;
            // newValue is one of the list's entry values, so index is expected to be in range. A
            // value outside them would give -1 and fail the lookup.
            int index = ArrayUtils.indexOf(list.Q0(), newValue);
            preference.w0(list.O0()[index]);

            if ("pressure_level".equals(key)) {
                u.setPressureLevel((String) newValue);
            } else {
                u.setUnit(key, (String)newValue);
            }

            return true;
        }

        private void saveCustomUnits() {
            UnitSystem u = UnitSystems.findById("custom");
            for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                if (CommonUtils.safeEquals("pressureLevel", id)) continue;
                ListPreference list = (ListPreference)e(id);
                // Reads each list's shown value, so it must run before the changed preference
                // stores its new value.
                u.setUnit(id, list.R0());
            }
            u.setPressureLevel(((ListPreference) e("pressure_level")).R0());
        }
    }
}
