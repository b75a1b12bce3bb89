/*
 * Hosts a preference fragment with four switches built in code. The fragment itself is the change
 * listener: onPreferenceChange maps each key to its GeneralOptions setter, so a toggle takes
 * effect at once. Options.getWrite().apply() runs each time the fragment pauses, so the stored
 * options are written then.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.host.BaseActivity;

import rs.lib.mp.locale.LocaleStrings;

import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.lib.model.repository.Options;

/**
 * Advanced settings of the app's behaviour; saved when the screen is left.
 */
public class AdvancedActivity extends BaseActivity {

    public AdvancedActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Advanced"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseSettingsFragment {
        @Override
        protected void onSettingsCreate(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            addSwitch(screen, "exit_confirmation", "Exit confirmation", GeneralOptions.isShowExitConfirmation());
            addSwitch(screen, "animate_photo_landscapes", "Animate photo landscapes", GeneralOptions.isAnimatePhotoLandscapes());
            addSwitch(screen, "external_storage_alert", "External storage alert", GeneralOptions.isShowExternalStorageAlert());
            addSwitch(screen, "fun", "Fun", GeneralOptions.isFunEnabled());
            setPreferenceScreen(screen);
        }

        private void addSwitch(PreferenceScreen screen, String key, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(requireContext());
            preference.setKey(key);
            // Not persistent, so the switch keeps no copy of its own; its state comes from
            // GeneralOptions each time the screen is created.
            preference.setPersistent(false);
            preference.setIconSpaceReserved(false);
            // Titles are English keys passed through LocaleStrings.translate.
            preference.setTitle(LocaleStrings.translate(title));
            preference.setChecked(checked);
            preference.setOnPreferenceChangeListener(this);
            screen.addPreference(preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast holds because only the switches built by addSwitch get this listener, and a
            // switch's new value is a Boolean.
            boolean value = (Boolean) newValue;
            switch (preference.getKey()) {
                case "exit_confirmation":
                    GeneralOptions.setShowExitConfirmation(value);
                    break;
                case "animate_photo_landscapes":
                    GeneralOptions.setAnimatePhotoLandscapes(value);
                    break;
                case "external_storage_alert":
                    GeneralOptions.setShowExternalStorageAlert(value);
                    break;
                case "fun":
                    GeneralOptions.setFunEnabled(value);
                    break;
                default:
                    // Returning false rejects the change, so a switch with an unknown key stays as
                    // it was.
                    return false;
            }
            return true;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Runs on every pause, for example when the user leaves the screen.
            Options.getWrite().apply();
        }
    }
}
