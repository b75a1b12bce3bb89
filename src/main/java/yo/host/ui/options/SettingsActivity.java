/*
 * Hosts the main options screen: the activity sets a translated title, sends hardware volume keys
 * to the music stream and supplies a SettingsFragment as its content. The fragment loads the
 * settings XML and translates titles once in onSettingsCreate. On every onResume it attaches click
 * listeners and shows or hides entries by update status, store, trial support, subscription and
 * debug flag, then copies the stored switch and volume values into the widgets. On every onPause
 * it writes them back. A click either opens a sub-screen or finishes this activity with a result
 * code for its caller, and results from three sub-screens are passed on the same way.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.core.DebugLog;
import app.host.BaseActivity;

import rs.lib.mp.Flags;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.subscription.Subscription;
import yo.activity.subscription.Subscriptions;
import yo.app.R;
import yo.app.TextFormatter;
import yo.host.HostManager;
import yo.host.nav.UnlockNavigator;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.startup.HostModel;
import yo.host.startup.StoreConfig;
import yo.host.options.DebugSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundPrefs;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {

    public SettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // When the translation comes back unchanged as "Options", "Settings" is shown instead; any
        // other translated text is kept.
        String title = LocaleStrings.translate("Options");
        if (title.equals("Options")) {
            title = "Settings";
        }
        setTitle(title);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    /**
     * Its state lives in the widgets only between onResume, which fills them from GeneralOptions
     * and SoundPrefs, and onPause, which writes them back.
     */
    public static class SettingsFragment extends BaseSettingsFragment {
        /**
         * Filled from the root screen on the first onResume and reused on later ones.
         */
        private Preference debugPreference;

		@Override
		protected void onSettingsCreate(Bundle savedInstanceState) {
			// Most lookups below use the result of findPreference without a null check, so the XML
			// must define each of those keys; only full_screen is treated as optional here.
			addPreferencesFromResource(R.xml.settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference downloadNewVersion = findPreference("download_new_version");
			downloadNewVersion.setTitle(LocaleStrings.translate("Download new version!"));
            downloadNewVersion.setSummary(LocaleStrings.translate("You need to update YoWindow"));

            Preference getFullVersion = findPreference("get_full_version");
			getFullVersion.setTitle(LocaleStrings.translate("Get Full Version"));
            // Two separately translated phrases are joined as "A. B." and the joined text is
            // passed through translate once more.
            getFullVersion.setSummary(LocaleStrings.translate(LocaleStrings.translate("No ads")+". "+LocaleStrings.translate("Remove limitations")+"."));

            findPreference("units").setTitle(LocaleStrings.translate("Units"));

            Preference notificationPreference = findPreference("notification");
            notificationPreference.setTitle(LocaleStrings.translate("Notifications"));
            notificationPreference.setSummary(LocaleStrings.translate("Temperature in Status Bar"));

			Preference alarmPreference = findPreference("alarm_clock");
			alarmPreference.setTitle(LocaleStrings.translate("Alarm Clock"));
			alarmPreference.setSummary(LocaleStrings.translate("Wake up with YoWindow"));

            findPreference("sound").setTitle(LocaleStrings.translate("Sound"));

			findPreference("view").setTitle(LocaleStrings.translate("View"));

			Preference parallaxPreference = findPreference("parallax_effect");
			parallaxPreference.setTitle(LocaleStrings.translate("Parallax effect"));
			parallaxPreference.setSummary(LocaleStrings.translate("An illusion of 3D space when you tilt the device"));
            Preference fullScreenPreference = findPreference("full_screen");
            if (fullScreenPreference != null) {
                fullScreenPreference.setTitle(LocaleStrings.translate("Full Screen"));
            }
			// The "Android " prefix is added untranslated in front of the translated word.
			findPreference("wallpaper").setTitle("Android "+LocaleStrings.translate("Wallpaper"));

            findPreference("more").setTitle(LocaleStrings.translate("More"));

            Preference advancedPreference = findPreference("advanced");
            advancedPreference.setTitle(LocaleStrings.translate("Advanced"));

            findPreference("about").setTitle(LocaleStrings.translate("About"));

            Preference rate = findPreference("rate");
            rate.setTitle(LocaleStrings.translate("Rate YoWindow"));

            findPreference("widgets").setTitle(LocaleStrings.translate("Widgets"));

            findPreference("weather").setTitle(LocaleStrings.translate("Weather"));

            findPreference("subscription_settings").setTitle(LocaleStrings.translate("Subscription"));
		}

		/**
		 * Copies the two switches and the volume bar into the option stores; the bar's progress is
		 * divided by 100, so a progress of 75 is saved as 0.75.
		 */
		private void saveOptions() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
            GeneralOptions.setParallaxEnabled(parallaxPreference.isChecked());
            SwitchPreferenceCompat immersiveModePreference = (SwitchPreferenceCompat) findPreference("full_screen");
            // The full_screen switch may be absent, in which case immersive mode is left
            // unchanged.
            if (immersiveModePreference != null) GeneralOptions.setImmersiveMode(immersiveModePreference.isChecked());
			SoundPreference soundPreference = (SoundPreference) findPreference("sound");
			SoundPrefs.setVolume(soundPreference.getProgress() / 100f);
			// Stops and frees the preview sound so it does not keep playing after the screen
			// pauses.
			soundPreference.releaseAudio();

			// Called last, after every setter above has run.
			Options.getWrite().apply();
		}

		/**
		 * Reverse of saveOptions; the volume is scaled by 100 and truncated by the int cast, so
		 * 0.755 becomes 75.
		 */
		private void restoreOptions() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
			parallaxPreference.setChecked(GeneralOptions.isParallaxEnabled());
			SwitchPreferenceCompat immersiveModePreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (immersiveModePreference != null) immersiveModePreference.setChecked(GeneralOptions.isImmersiveMode());
			SoundPreference soundPreference = (SoundPreference) findPreference("sound");
			// Only the stored value changes, and SoundPreference uses it when no seek bar is bound
			// and on its next bind.
			soundPreference.setStoredProgress((int) (SoundPrefs.getVolume() * 100));
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("download_new_version".equalsIgnoreCase(key)) {
				getActivity().setResult(9);
                getActivity().finish();
		    } else if ("get_full_version".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
                getActivity().finish();
            } else if ("subscriptions".equalsIgnoreCase(key)) {
				startActivity(UnlockNavigator.getUnlockIntent(getActivity(), 0));
            } else if ("subscription_settings".equalsIgnoreCase(key)) {
                startActivity(Subscriptions.createManageIntent(getActivity()));
            } else if ("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task is
                // brought to the front and the activities above it are closed, instead of a second
                // copy being stacked.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("alarm_clock".equalsIgnoreCase(key)) {
				AlarmListActivity.open(getActivity());
		    } else if ("wallpaper".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				// The wallpaper screen receives the "inApp" extra as true.
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 3);
			} else if ("widgets".equalsIgnoreCase(key)) {
				startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
            } else if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("rate".equalsIgnoreCase(key)) {
				getActivity().setResult(10);
                getActivity().finish();
            } else if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            } else if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 4);
		    } else {
                return false;
            }

			return true;
		}

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    BaseActivity activity = (BaseActivity) getActivity();
		    if (!activity.isReady()) return;
            switch (requestCode) {
                case 1:
                    if (resultCode == 5 || resultCode == 8) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
				case 3:
					if (resultCode == 7) {
						getActivity().setResult(resultCode);
						getActivity().finish();
					}
					break;
				case 4:
					if (resultCode == 1) {
						getActivity().setResult(11);
						getActivity().finish();
					}
						break;
            }
		}

		@Override
		public void onPause() {
			super.onPause ();
			// Runs on every pause, including when a sub-screen opens, so the values are already
			// saved before the sub-screen reads them.
			saveOptions();
		}

		@Override
		public void onResume() {
			super.onResume ();

            RemoteConfigController remoteConfig = HostManager.getInstance().getStateManager();
			PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference downloadUpdatePreference = findPreference("download_new_version");
            DebugLog.logDebug("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isUpdateRequired() + ", release_version_code=" + remoteConfig.getReleaseVersionCode());
            // The update entry is clickable only when an update is required and the store is not
            // HUAWEI; otherwise it is hidden. Only the hiding branch checks for null.
            if (remoteConfig.isUpdateRequired() && StoreConfig.store != HostModel.Store.HUAWEI) {
                downloadUpdatePreference.setOnPreferenceClickListener(this);
            } else if (downloadUpdatePreference != null) {
                downloadUpdatePreference.setVisible(false);
            }

            Preference fullVersionPreference = findPreference("get_full_version");
			// The full version entry works the same way, driven by whether the full version offer
			// is enabled.
			if (HostManager.getInstance().getModel().getInfoRegistry().isFullVersionOfferEnabled()) {
                fullVersionPreference.setOnPreferenceClickListener(this);
            } else if (fullVersionPreference != null) {
                fullVersionPreference.setVisible(false);
            }

			Subscription subscription = Subscriptions.getCurrent();
            final boolean trialSupported = HostManager.getInstance().getModel().getInfoRegistry().isTrialSupported();
			final boolean checkMode = Flags.enabled;

			// When trials are supported, the full version entry is hidden even if the offer is
			// enabled.
			if (trialSupported) {
				fullVersionPreference.setVisible(false);
            }

			// While trials are supported, exactly one of the next two entries shows:
			// "subscriptions" when there is no current subscription, "subscription_settings" when
			// there is one. Neither shows when trials are not supported.
			Preference subscriptionsPreference = findPreference("subscriptions");
			subscriptionsPreference.setOnPreferenceClickListener(this);
			subscriptionsPreference.setVisible(trialSupported && subscription == null);

			Preference subscriptionSettingsPreference = findPreference("subscription_settings");
			subscriptionSettingsPreference.setOnPreferenceClickListener(this);
			subscriptionSettingsPreference.setVisible(trialSupported && subscription != null);

            findPreference("units").setOnPreferenceClickListener(this);
            // Refreshed on every resume, so a change made on the units screen shows when the user
            // comes back.
            findPreference("units").setSummary(TextFormatter.describeConditions());

            findPreference("notification").setOnPreferenceClickListener(this);

            Preference alarmPreference = findPreference("alarm_clock");
            if (alarmPreference != null) alarmPreference.setOnPreferenceClickListener(this);

            Preference fullScreenPreference = findPreference("full_screen");

			PreferenceCategory androidCategory = (PreferenceCategory) root.findPreference("android");

			Preference wallpaperPreference = findPreference("wallpaper");
			if (wallpaperPreference != null) {
				// On the AMAZON store the wallpaper entry is hidden and gets no click listener.
				final boolean amazonStore = StoreConfig.store == HostModel.Store.AMAZON;
				if (amazonStore) {
                    wallpaperPreference.setVisible(false);
                } else {
                    wallpaperPreference.setOnPreferenceClickListener(this);
                }
			}
            Preference advancedPreference = findPreference("advanced");
            advancedPreference.setOnPreferenceClickListener(this);

            PreferenceCategory categoryMore = (PreferenceCategory) findPreference("more");

			// The debug entry is looked up through the root screen once and then kept in the
			// field.
			if (this.debugPreference == null) {
				this.debugPreference = root.findPreference("debug");
			}
			Preference debugPreference = this.debugPreference;
			debugPreference.setOnPreferenceClickListener(this);
			// It shows only while DebugSettings.isOn() returns true.
			debugPreference.setVisible(DebugSettings.isOn());

            findPreference("about").setOnPreferenceClickListener(this);
            findPreference("rate").setOnPreferenceClickListener(this);

            Preference widgetsPreference = findPreference("widgets");
            if (widgetsPreference != null) {
                // Widgets follow the same AMAZON rule as the wallpaper entry.
                final boolean amazonStore = StoreConfig.store == HostModel.Store.AMAZON;
                if (amazonStore) {
                    widgetsPreference.setVisible(false);
                } else {
                    widgetsPreference.setOnPreferenceClickListener(this);
                }
            }

            findPreference("weather").setOnPreferenceClickListener(this);

			// Restoring runs last, after every listener and visibility change has been applied.
			restoreOptions();
        }
    }
}
