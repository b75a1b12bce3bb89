/*
 * Builds a screen of seven switches whose start states are read from NotificationOptions. Each
 * change is stored in a pending map, and an invoker is posted to the host. handleKeyAction later
 * takes the value out of the map and passes it to the matching NotificationOptions setter.
 * handleAction applies the options writer, and onPause posts a second kind of invoker.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import app.host.BaseActivity;

import rs.lib.mp.locale.LocaleStrings;

import yo.host.HostManager;
import yo.host.options.NotificationOptions;
import yo.lib.model.repository.Options;

/**
 * Notification settings: the temperature in the status bar and the notifications that the
 * forecast raises. A switch's new value is written to NotificationOptions on the host's thread,
 * and the options are saved when the screen is left.
 */
public class NotificationSettingsActivity extends BaseActivity {

    public NotificationSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Notifications"));
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseSettingsFragment {
        /** Switch values changed by the user and not yet written to the options. */
        private final Map<String, Boolean> pending = new ConcurrentHashMap<>();

        @Override
        protected void onSettingsCreate(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            // Each key here must match a case in handleKeyAction; a key with no case has its
            // pending value removed and then dropped.
            addSwitch(screen, "enable", "Temperature in Status Bar", NotificationOptions.isEnabled());
            addSwitch(screen, "lock_screen", "Show on lock screen", NotificationOptions.isEnableOnLockScreen());
            addSwitch(screen, "forecast", "Weather forecast", NotificationOptions.isForecastEnabled());
            addSwitch(screen, "rain", "Rain", NotificationOptions.isRainEnabled());
            addSwitch(screen, "temperature", "Temperature", NotificationOptions.isTemperatureEnabled());
            addSwitch(screen, "temperature_leap", "Temperature change", NotificationOptions.isTemperatureLeapEnabled());
            addSwitch(screen, "landscapes", "New landscapes", NotificationOptions.isLandscapeNotificationsEnabled());
            setPreferenceScreen(screen);
        }

        private void addSwitch(PreferenceScreen screen, String key, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(requireContext());
            preference.setKey(key);
            // The switch is not persisted to shared preferences, so its state comes only from the
            // value passed in here.
            preference.setPersistent(false);
            preference.setIconSpaceReserved(false);
            preference.setTitle(LocaleStrings.translate(title));
            preference.setChecked(checked);
            preference.setOnPreferenceChangeListener(this);
            screen.addPreference(preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Only the latest value per key is kept. If the user flips "rain" on and then off
            // before the first invoker runs, that invoker writes false and removes the entry, and
            // the second invoker finds nothing and returns. The concurrent map lets this put and
            // the remove in handleKeyAction happen on different threads.
            pending.put(key, (Boolean) newValue);
            HostManager.getInstance().postToHost(new NotificationSettingsKeyInvoker(this, key));
            // Returning true lets the switch show the new state at once, before the option has
            // been written.
            return true;
        }

        /** Writes the pending value of one switch. */
        public void handleKeyAction(String key) {
            // remove both reads and clears the entry, so each change is written at most once.
            Boolean value = pending.remove(key);
            if (value == null) return;
            switch (key) {
                case "enable":
                    NotificationOptions.setEnabled(value);
                    break;
                case "lock_screen":
                    NotificationOptions.setEnableOnLockScreen(value);
                    break;
                case "forecast":
                    NotificationOptions.setForecastEnabled(value);
                    break;
                case "rain":
                    NotificationOptions.setRainEnabled(value);
                    break;
                case "temperature":
                    NotificationOptions.setTemperatureEnabled(value);
                    break;
                case "temperature_leap":
                    NotificationOptions.setTemperatureLeapEnabled(value);
                    break;
                case "landscapes":
                    NotificationOptions.setLandscapeNotificationsEnabled(value);
                    break;
            }
        }

        /** Saves the options written so far. */
        public void handleAction() {
            Options.getWrite().apply();
        }

        @Override
        public void onPause() {
            super.onPause();
            // This is posted on every pause, including when the activity is only covered, not only
            // when it finishes.
            HostManager.getInstance().postToHost(new NotificationSettingsInvoker(this));
        }
    }
}
