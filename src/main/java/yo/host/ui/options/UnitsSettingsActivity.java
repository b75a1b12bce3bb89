/*
 * Shows a unit settings screen where the user picks a preset unit system from a dialog or sets
 * units one aspect at a time. The fragment builds one list per aspect from UnitMap, plus a fixed
 * sea or location pressure-level list. onStart fills the lists from the current system, and
 * picking a preset fills them from that preset. Editing any list switches the selection to
 * "custom": the first such edit copies every list's value into the custom system, then the new
 * value is written into it. onPause makes the selected id current and validates the custom system.
 */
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
     * The order sets the order of the dialog items; the chosen item's index is looked up in this
     * same array. "custom" is not listed and is reached only by editing a list.
     */
    private static final String[] UNIT_SYSTEMS = {"us", "metric", "uk", "finland", "russia"};

    public UnitsSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    /**
     * Labels come out in UNIT_SYSTEMS order, so item i in the dialog stands for UNIT_SYSTEMS[i].
     */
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
                // Removed before addPreferencesFromResource, so the preferences are loaded only
                // after the old entry is gone.
                prefs.edit().remove("temperature").apply();
            }

            addPreferencesFromResource(R.xml.units_settings);

            Preference unitSystemPref = findPreference("unit_system");
            String unitSystemPrefLabel = LocaleStrings.translate("Unit system:");
            // Text from the last colon on is cut off and the rest trimmed, so "Unit system:"
            // becomes "Unit system"; a label with no colon is only trimmed.
            int maxIndex = unitSystemPrefLabel.lastIndexOf(":");
            if (maxIndex != -1) {
                unitSystemPrefLabel = unitSystemPrefLabel.substring(0, maxIndex);
            }
            unitSystemPrefLabel = unitSystemPrefLabel.trim();
            unitSystemPref.setTitle(unitSystemPrefLabel);
            UnitSystem current = UnitSystems.getCurrent();
            selectedUnitSystem = current.getId();
            unitSystemPref.setSummary(LocaleStrings.translate(current.getDisplayName()));
            // Clicking shows the preset dialog; the handler returns false.
            unitSystemPref.setOnPreferenceClickListener(p -> onUnitSystemClicked(p));

            populateAspects();
        }

        /**
         * For each aspect, the entry values are the unit ids from UnitMap in the map's key order,
         * and the labels are their postfixes at the same indexes. Titles come from ASPECT_NAMES at
         * the same index as ASPECT_IDS.
         */
        private void populateAspects() {
            PreferenceCategory category = (PreferenceCategory) findPreference("aspects");
            category.setTitle(LocaleStrings.translate("Units"));

            for (int i=0;i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                ListPreference list = (ListPreference) category.findPreference(id);
                if (CommonUtils.safeEquals(id, "pressureLevel")) {
                    // The pressure aspect gets fixed choices instead of units from UnitMap.
                    configurePressureLevel(list);
                    continue;
                }
                
                Map<String, Object> units = UnitMap.getShared().getDimensionUnits(id);
                int length = units.size();
                String[] values = new String[length];
                units.keySet().toArray(values);

                String[] labels = new String[units.size()];
                for (int j = 0; j < length; j++) {
                    labels[j] = UnitLabels.getPostfix(values[j]);
                }

                list.setEntries(labels);
                list.setEntryValues(values);
                list.setOnPreferenceChangeListener(this);

                String label = AspectNames.ASPECT_NAMES[i];
                list.setTitle(LocaleStrings.translate(label));
            }
        }

        private void configurePressureLevel(ListPreference list) {
            String[] values = {"sea", "location"};
            String[] labels = {LocaleStrings.translate("Sea level"), LocaleStrings.translate("Location level")};
            list.setEntries(labels);
            list.setEntryValues(values);
            list.setOnPreferenceChangeListener(this);
            // From here on the list is found and reported under "pressure_level", which
            // updatePressureLevelSummary, saveCustomUnits and onPreferenceChange rely on.
            list.setKey("pressure_level");

            list.setTitle(LocaleStrings.translate(LocaleStrings.translate("Display pressure for")));
        }

        @Override
        public void onPause() {
            // Saving runs before super.onPause.
            saveUnits();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The lists are refilled from the current system on every start, which after a pause
            // is the system saveUnits just made current.
            applyUnitSet(UnitSystems.getCurrent());
        }

        private boolean onUnitSystemClicked(Preference p) {
            showUnitSystemDialog();
            // Returns false after opening the dialog.
            return false;
        }

        private void showUnitSystemDialog() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            dialogBuilder.setItems(getUnitLabels(), (d, which) -> onUnitSystemChosen(d, which));
            android.app.AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        private void onUnitSystemChosen(DialogInterface dialog, int index) {
           // The index is the dialog row, which is valid for UNIT_SYSTEMS because the labels were
           // built from that array.
           selectUnitSystem(UNIT_SYSTEMS[index]);
        }

        /**
         * This only records the choice and refreshes the lists; it is made current in saveUnits on
         * pause.
         */
        private void selectUnitSystem(String id) {
            selectedUnitSystem = id;
            UnitSystem uu = UnitSystems.findById(id);
            applyUnitSet(uu);
        }

        private void updatePressureLevelSummary(String value) {
            ListPreference list = (ListPreference)findPreference("pressure_level");
            list.setValue(value);
            // Any value other than "sea" is shown as "Location level".
            String label = "sea".equals(value) ? "Sea level" : "Location level";
            list.setSummary(LocaleStrings.translate(label));
        }

        /**
         * Each aspect list is set to the system's unit and its summary shows that unit's label.
         * When the system names a unit that is not among the list's entry values, the method
         * throws instead of showing a blank summary. The pressure aspect is skipped before its
         * lookup result is used and is handled by updatePressureLevelSummary.
         */
        private void applyUnitSet(UnitSystem unitSystem) {
            for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                ListPreference list = (ListPreference) findPreference(id);

                if (CommonUtils.safeEquals(id, "pressureLevel")) continue;

                String value = unitSystem.getUnit(id);
                list.setValue(value);
                int valueIndex = list.findIndexOfValue(value);
                if (valueIndex == -1) throw new RuntimeException("unitIndex = -1, unitId=" + value + ", aspectId=" + id);

                String postfix = list.getEntries()[valueIndex].toString();
                list.setSummary(LocaleStrings.translate(postfix));
            }
            updatePressureLevelSummary(unitSystem.getPressureLevel());
            String label = unitSystem.getDisplayName();
            findPreference("unit_system").setSummary(LocaleStrings.translate(label));
        }

        private void saveUnits() {
            // The selected id becomes current first; the custom system is validated afterwards
            // whether or not it was selected.
            UnitSystems.setCurrent(selectedUnitSystem);
            UnitSystem customUnitSystem = UnitSystems.findById("custom");
            customUnitSystem.validate();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            UnitSystem u = UnitSystems.findById("custom");
            if (!CommonUtils.safeEquals(selectedUnitSystem, "custom")) {
                saveCustomUnits();
                findPreference("unit_system").setSummary(LocaleStrings.translate(u.getDisplayName()));
            }
            selectedUnitSystem = "custom";

            ListPreference list = (ListPreference) preference;
            // The summary is the label at the same index as the chosen value.
            int index = ArrayUtils.indexOf(list.getEntryValues(), newValue);
            preference.setSummary(list.getEntries()[index]);

            if ("pressure_level".equals(key)) {
                u.setPressureLevel((String) newValue);
            } else {
                u.setUnit(key, (String)newValue);
            }

            return true;
        }

        /**
         * Reads each aspect list's value into the custom system, skipping the pressure aspect,
         * which is read from its renamed list.
         */
        private void saveCustomUnits() {
            UnitSystem u = UnitSystems.findById("custom");
            for (int i = 0; i < AspectNames.ASPECT_IDS.length; i++) {
                String id = AspectNames.ASPECT_IDS[i];
                if (CommonUtils.safeEquals("pressureLevel", id)) continue;
                ListPreference list = (ListPreference)findPreference(id);
                u.setUnit(id, list.getValue());
            }
            u.setPressureLevel(((ListPreference) findPreference("pressure_level")).getValue());
        }
    }
}
