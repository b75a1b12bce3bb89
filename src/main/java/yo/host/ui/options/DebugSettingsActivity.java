/*
 * Hosts a preference fragment for debug flags: five switches and one text field for the server
 * URL. None of them persist themselves. Each change goes through onPreferenceChange to the
 * matching DebugSettings setter. Titles are fixed English text, not translated.
 * Options.getWrite().apply() runs each time the fragment pauses.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.host.BaseActivity;

import yo.host.HostManager;
import yo.host.options.DebugSettings;
import yo.lib.model.repository.Options;

/**
 * Debug settings, shown from the settings screen while debug mode is on. The server URL replaces
 * the content and location servers at the next start.
 */
public class DebugSettingsActivity extends BaseActivity {

    public DebugSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle("Debug");
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseSettingsFragment {
        @Override
        protected void onSettingsCreate(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            addSwitch(screen, "on", "Debug mode", DebugSettings.isOn());
            EditTextPreference serverUrl = new EditTextPreference(requireContext());
            serverUrl.setKey("server_url");
            serverUrl.setPersistent(false);
            serverUrl.setIconSpaceReserved(false);
            serverUrl.setTitle("Server URL");
            // Text and summary both start from the stored URL; onPreferenceChange keeps the
            // summary in step with later changes.
            serverUrl.setText(DebugSettings.getServerUrl());
            serverUrl.setSummary(DebugSettings.getServerUrl());
            serverUrl.setOnPreferenceChangeListener(this);
            screen.addPreference(serverUrl);
            addSwitch(screen, "fps_counter", "FPS counter", DebugSettings.isFpsCounterEnabled());
            addSwitch(screen, "panel", "Debug panel", DebugSettings.isPanelVisible());
            addSwitch(screen, "tomorrow_visible", "Tomorrow visible", DebugSettings.isTomorrowVisible());
            addSwitch(screen, "landscapes_locking_disabled", "Landscapes locking disabled", DebugSettings.isLandscapesLockingDisabled());
            setPreferenceScreen(screen);
        }

        private void addSwitch(PreferenceScreen screen, String key, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(requireContext());
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setIconSpaceReserved(false);
            preference.setTitle(title);
            preference.setChecked(checked);
            preference.setOnPreferenceChangeListener(this);
            screen.addPreference(preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Switch keys cast the new value to Boolean and the URL key casts it to String. Each
            // cast holds because each key is bound to the matching preference type.
            switch (preference.getKey()) {
                case "on":
                    DebugSettings.setOn((Boolean) newValue);
                    break;
                case "server_url":
                    // An empty URL removes the override.
                    String url = TextUtils.isEmpty((String) newValue) ? null : ((String) newValue).trim();
                    // Non-empty input is trimmed before storing: "  x " is saved as "x".
                    // Whitespace-only input is not empty, so it is stored as an empty string.
                    DebugSettings.setServerUrl(url);
                    // The summary shows the stored value and is blank once the override is
                    // removed.
                    preference.setSummary(url);
                    break;
                case "fps_counter":
                    DebugSettings.setFpsCounterEnabled((Boolean) newValue);
                    break;
                case "panel":
                    DebugSettings.setPanelVisible((Boolean) newValue);
                    break;
                case "tomorrow_visible":
                    DebugSettings.setTomorrowVisible((Boolean) newValue);
                    break;
                case "landscapes_locking_disabled":
                    DebugSettings.setLandscapesLockingDisabled((Boolean) newValue);
                    break;
                default:
                    // Returning false rejects a change from an unknown key.
                    return false;
            }
            return true;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Called on every pause, for example when the user leaves the screen.
            Options.getWrite().apply();
        }
    }
}
