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

/**
 * Settings screen of the app. Sub-screens that need the host to act (update, full version, rate,
 * wallpaper, advanced, weather) report back through the activity result code and finish this
 * activity.
 */
public class SettingsActivity extends BaseActivity {

    public SettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        String title = LocaleStrings.translate("Options");
        // When no translation exists, translate returns the key unchanged, so an untranslated
        // "Options" is shown as "Settings" instead.
        if (title.equals("Options")) {
            title = "Settings";
        }
        setTitle(title);
        // Hardware volume keys adjust the music stream while this screen is open, the same stream
        // the sound preview plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    /**
     * Sets titles once in onSettingsCreate. Click listeners, visibility and stored values are
     * applied in onResume, because the conditions they depend on can change while the screen is in
     * the background.
     */
    public static class SettingsFragment extends BaseSettingsFragment {
        private Preference debugPreference;

		@Override
		protected void onSettingsCreate(Bundle savedInstanceState) {
			addPreferencesFromResource(R.xml.settings);

            // The root screen is fetched here but only used in onResume.
            PreferenceScreen root = (PreferenceScreen) e("root");

            Preference downloadNewVersion = e("download_new_version");
			downloadNewVersion.y0(LocaleStrings.translate("Download new version!"));
            downloadNewVersion.w0(LocaleStrings.translate("You need to update YoWindow"));

            Preference getFullVersion = e("get_full_version");
			getFullVersion.y0(LocaleStrings.translate("Get Full Version"));
            // The outer translate runs on an already translated, joined string, so it only changes
            // anything when that whole sentence is itself a key.
            getFullVersion.w0(LocaleStrings.translate(LocaleStrings.translate("No ads")+". "+LocaleStrings.translate("Remove limitations")+"."));

            e("units").y0(LocaleStrings.translate("Units"));

            Preference notificationPreference = e("notification");
            notificationPreference.y0(LocaleStrings.translate("Notifications"));
            notificationPreference.w0(LocaleStrings.translate("Temperature in Status Bar"));

			Preference alarmPreference = e("alarm_clock");
			alarmPreference.y0(LocaleStrings.translate("Alarm Clock"));
			alarmPreference.w0(LocaleStrings.translate("Wake up with YoWindow"));

            e("sound").y0(LocaleStrings.translate("Sound"));

			e("view").y0(LocaleStrings.translate("View"));

			Preference parallaxPreference = e("parallax_effect");
			parallaxPreference.y0(LocaleStrings.translate("Parallax effect"));
			parallaxPreference.w0(LocaleStrings.translate("An illusion of 3D space when you tilt the device"));
            Preference fullScreenPreference = e("full_screen");
            // "full_screen" may be absent from the layout, so every use of it is null-checked.
            if (fullScreenPreference != null) {
                fullScreenPreference.y0(LocaleStrings.translate("Full Screen"));
            }
			e("wallpaper").y0("Android "+LocaleStrings.translate("Wallpaper"));

            e("more").y0(LocaleStrings.translate("More"));

            Preference advancedPreference = e("advanced");
            advancedPreference.y0(LocaleStrings.translate("Advanced"));

            e("about").y0(LocaleStrings.translate("About"));

            Preference rate = e("rate");
            rate.y0(LocaleStrings.translate("Rate YoWindow"));

            e("widgets").y0(LocaleStrings.translate("Widgets"));

            e("weather").y0(LocaleStrings.translate("Weather"));

            e("subscription_settings").y0(LocaleStrings.translate("Subscription"));
		}

		/**
		 * Runs from onPause. Switch and slider states are written to the option stores and then
		 * committed once with a single apply at the end.
		 */
		private void saveOptions() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)e("parallax_effect");
            GeneralOptions.setParallaxEnabled(parallaxPreference.F0());
            SwitchPreferenceCompat immersiveModePreference = (SwitchPreferenceCompat) e("full_screen");
            if (immersiveModePreference != null) GeneralOptions.setImmersiveMode(immersiveModePreference.F0());
			SoundPreference soundPreference = (SoundPreference) e("sound");
			// The slider range is 0..100 and is stored as 0..1, so progress 60 is saved as 0.6.
			SoundPrefs.setVolume(soundPreference.getProgress() / 100f);
			// The preview player is released on every pause so no sound keeps playing after
			// leaving the screen.
			soundPreference.releaseAudio();

			Options.getWrite().apply();
		}

		/**
		 * Counterpart of saveOptions, called last in onResume so the widgets show the stored
		 * values.
		 */
		private void restoreOptions() {
			SwitchPreferenceCompat parallaxPreference = (SwitchPreferenceCompat)e("parallax_effect");
			parallaxPreference.G0(GeneralOptions.isParallaxEnabled());
			SwitchPreferenceCompat immersiveModePreference = (SwitchPreferenceCompat) e("full_screen");
            if (immersiveModePreference != null) immersiveModePreference.G0(GeneralOptions.isImmersiveMode());
			SoundPreference soundPreference = (SoundPreference) e("sound");
			// Volume 0.6 becomes progress 60. The cast truncates, so 0.999 gives 99.
			soundPreference.setStoredProgress((int) (SoundPrefs.getVolume() * 100));
		}

		@Override
		public boolean i(Preference preference) {
            String key = preference.o();
            if ("download_new_version".equalsIgnoreCase(key)) {
				// Result codes 9, 1 and 10 are read by whoever started this activity. They must
				// stay in step with that caller.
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
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request codes 3, 1 and 4 must match the cases in onActivityResult.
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
		    // Results that arrive before the activity is ready are ignored.
		    if (!activity.isReady()) return;
            switch (requestCode) {
                case 1:
                    // Codes 5 and 8 from the advanced screen are passed on to the caller and close
                    // settings as well.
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
					// Weather result 1 is translated into 11 for the caller instead of being
					// passed through.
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
			saveOptions();
		}

		@Override
		public void onResume() {
			super.onResume ();

            RemoteConfigController remoteConfig = HostManager.getInstance().getStateManager();
			PreferenceScreen root = (PreferenceScreen) e("root");

            Preference downloadUpdatePreference = e("download_new_version");
            DebugLog.logDebug("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isUpdateRequired() + ", release_version_code=" + remoteConfig.getReleaseVersionCode());
            // The update entry is hidden in the Huawei store build even when an update is
            // required.
            if (remoteConfig.isUpdateRequired() && StoreConfig.store != HostModel.Store.HUAWEI) {
                downloadUpdatePreference.u0(this);
            } else if (downloadUpdatePreference != null) {
                downloadUpdatePreference.z0(false);
            }

            Preference fullVersionPreference = e("get_full_version");
			if (HostManager.getInstance().getModel().getInfoRegistry().isFullVersionOfferEnabled()) {
                fullVersionPreference.u0(this);
            } else if (fullVersionPreference != null) {
                fullVersionPreference.z0(false);
            }

			Subscription subscription = Subscriptions.getCurrent();
            final boolean trialSupported = HostManager.getInstance().getModel().getInfoRegistry().isTrialSupported();
			// checkMode is read but not used further here.
			final boolean checkMode = Flags.enabled;

			// When trial is supported, the full-version entry is hidden and subscription entries
			// take its place.
			if (trialSupported) {
				fullVersionPreference.z0(false);
            }

			Preference subscriptionsPreference = e("subscriptions");
			subscriptionsPreference.u0(this);
			// Exactly one of "subscriptions" and "subscription_settings" is visible with trial
			// support, chosen by whether a current subscription exists. Without trial support,
			// both are hidden.
			subscriptionsPreference.z0(trialSupported && subscription == null);

			Preference subscriptionSettingsPreference = e("subscription_settings");
			subscriptionSettingsPreference.u0(this);
			subscriptionSettingsPreference.z0(trialSupported && subscription != null);

            e("units").u0(this);
            // The summary is rebuilt on each resume so it reflects units just changed in the units
            // screen.
            e("units").w0(TextFormatter.describeConditions());

            e("notification").u0(this);

            Preference alarmPreference = e("alarm_clock");
            if (alarmPreference != null) alarmPreference.u0(this);

            Preference fullScreenPreference = e("full_screen");

			PreferenceCategory androidCategory = (PreferenceCategory) root.H0("android");

			Preference wallpaperPreference = e("wallpaper");
			if (wallpaperPreference != null) {
				// The Amazon store build hides wallpaper and widgets.
				final boolean amazonStore = StoreConfig.store == HostModel.Store.AMAZON;
				if (amazonStore) {
                    wallpaperPreference.z0(false);
                } else {
                    wallpaperPreference.u0(this);
                }
			}
            Preference advancedPreference = e("advanced");
            advancedPreference.u0(this);

            PreferenceCategory categoryMore = (PreferenceCategory) e("more");

			// The debug preference is looked up once and cached in a field.
			if (this.debugPreference == null) {
				this.debugPreference = root.H0("debug");
			}
			Preference debugPreference = this.debugPreference;
			debugPreference.u0(this);
			// Visibility follows DebugSettings each time the screen resumes.
			debugPreference.z0(DebugSettings.isOn());

            e("about").u0(this);
            e("rate").u0(this);

            Preference widgetsPreference = e("widgets");
            if (widgetsPreference != null) {
                final boolean amazonStore = StoreConfig.store == HostModel.Store.AMAZON;
                if (amazonStore) {
                    widgetsPreference.z0(false);
                } else {
                    widgetsPreference.u0(this);
                }
            }

            e("weather").u0(this);

			restoreOptions();
        }
    }
}
