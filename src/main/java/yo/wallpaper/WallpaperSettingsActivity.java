/*
 * Lets the user edit wallpaper options and pick its landscape. Once the host has loaded, the
 * fragment fills its switches and sound slider from WallpaperSettings and InspectorSettings, and
 * writes them back on pause. Titles are translated, and some entries are removed depending on
 * whether the screen was opened inside the app. Picking a landscape opens the organizer for a
 * result. The activity then resolves the chosen id and imports content URIs behind a progress
 * dialog. Finally it assigns the landscape to the selected location, or to the IP geolocation
 * source, and reloads the fragment's values.
 */
package yo.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.core.DebugLog;
import app.core.SystemContext;
import app.host.BaseActivity;
import app.host.DisplayDensity;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.Task2;
import yo.app.R;
import yo.host.HostManager;
import yo.host.startup.HostModel;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.actionmode2.LandscapeImportTask;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperSettingsActivity extends BaseActivity<WallpaperSettingsActivity.SettingsFragment> {
    /**
     * Set only while a content URI is being imported; importFinishListener reads its result URI
     * from here.
     */
    private LandscapeImportTask landscapeTask;
    private ProgressDialog progressDialog;
    /**
     * Comes from the organizer result. When true, applyLocation gives the landscape to the IP
     * geolocation source and marks the location's info with #global.
     */
    private boolean selectToGeoLocation;
    /**
     * Listens to the import task's finish signal and removes itself first, so it acts once per
     * task. Its follow-up work is posted through the context's handler, with a null result URI
     * leading only to dismissing the dialog.
     */
    final EventListener<Event> importFinishListener = new EventListener<Event>() {
        private void onImportFinished(Uri landscapeZipUri) {
            WallpaperSettingsActivity.this.dismissProgress();
            WallpaperSettingsActivity.this.applyLocation(landscapeZipUri.toString());
        }

        @Override
        public void onEvent(Event event) {
            if (WallpaperSettingsActivity.this.landscapeTask != null) {
                WallpaperSettingsActivity.this.landscapeTask.onFinishSignal.removeListener(this);
                Uri landscapeZipUri = WallpaperSettingsActivity.this.landscapeTask.getResultUri();
                // A failed import gives no URI; the progress dialog is then only dismissed.
                if (landscapeZipUri != null) {
                    SystemContext.requireInstance().getHandler().post(() -> onImportFinished(landscapeZipUri));
                } else {
                    SystemContext.requireInstance().getHandler().post(() -> WallpaperSettingsActivity.this.dismissProgress());
                }
            }
        }
    };

    public static class SettingsFragment extends BaseSettingsFragment {
        /**
         * Non-null only while a remote manifest is loading; loadPreferenceValues also uses it to
         * avoid starting a second load.
         */
        private Task2 manifestLoadTask;
        /**
         * When the manifest task ends, the listener detaches and clears the task. On success it
         * reloads the values, so the landscape title can now come from the manifest.
         */
        private EventListener<Event> manifestListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                Task2 task = SettingsFragment.this.manifestLoadTask;
                SettingsFragment.this.manifestLoadTask.onFinishSignal.removeListener(SettingsFragment.this.manifestListener);
                SettingsFragment.this.manifestLoadTask = null;
                if (task.isSuccess()) {
                    SettingsFragment.this.loadPreferenceValues();
                }
            }
        };
        // True when opened from inside the app rather than from the system wallpaper settings
        private boolean inApp = false;
        /**
         * Set by loadPreferenceValues. onPause skips saveOptions until then, so nothing is written
         * before values have been loaded.
         */
        private boolean initialized;
        private LandscapeSelection selectedLandscape;

        private static class LandscapeSelection {
            public String landscapeId;
            public boolean useGeoLocation;

            public LandscapeSelection(String id, boolean isGeoLocation) {
                this.landscapeId = id;
                this.useGeoLocation = isGeoLocation;
            }
        }

        /**
         * Copies each control back into WallpaperSettings and InspectorSettings, then applies the
         * Options write. Full screen is stored inverted as the shift flag: a checked full screen
         * gives setShiftEnabled(false). The sound slider's 0–100 progress becomes a 0–1 volume, so
         * 40 gives 0.4.
         */
        private void saveOptions() {
            WallpaperSettings.setDynamic(((SwitchPreferenceCompat) findPreference("enable_animations")).isChecked());
            TwoStatePreference o = findPreference("parallax_effect");
            WallpaperSettings.setParallaxEnabled(((SwitchPreferenceCompat) o).isChecked());
            TwoStatePreference tsp = findPreference("darkGlass");
            WallpaperSettings.setDarkGlass(((SwitchPreferenceCompat) tsp).isChecked());
            tsp = findPreference("darkStatusBarBackground");
            WallpaperSettings.setDarkStatusBarBackground(((SwitchPreferenceCompat) tsp).isChecked());
            tsp = findPreference("centered");
            WallpaperSettings.setCentered(((SwitchPreferenceCompat) tsp).isChecked());
            o = findPreference("full_screen");
            // The full screen entry may have been removed from the screen; its setting is then
            // left as stored.
            if (o != null) {
                WallpaperSettings.setShiftEnabled(!((SwitchPreferenceCompat) o).isChecked());
            }
            tsp = findPreference("show_weather");
            InspectorSettings.setInspectorVisible(((SwitchPreferenceCompat) tsp).isChecked());
            SoundPreference sp = findPreference("sound");
            WallpaperSettings.setSoundVolume(((float) sp.getProgress()) / 100.0f);
            sp.releaseAudio();
            Options.getWrite().apply();
        }

        /**
         * Marks the fragment initialized and fills the controls. The landscape summary is the
         * manifest's translated name. A remote id without a loaded manifest starts a manifest
         * load, and manifestListener calls back here when that load succeeds.
         */
        private void loadPreferenceValues() {
            this.initialized = true;
            ((SwitchPreferenceCompat) findPreference("enable_animations")).setChecked(WallpaperSettings.isDynamic());
            Preference preference = findPreference("landscape");
            String locationId = HostManager.getInstance().getModel().getLocationModel().resolveId("#home");
            // Without info for the resolved home location, the method returns here, after only the
            // animations switch has been set.
            if (LocationInfoCollection.findInfo(locationId) == null) {
                return;
            }
            String id = HostManager.getInstance().getSessionHelper().resolveLandscapeId("#home");
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            this.selectedLandscape = new LandscapeSelection(id, false);
            CharSequence landscapeTitle = "";
            // Missing info or missing manifest: only ids starting with http start a manifest load,
            // and every other id keeps an empty title.
            if (info == null || !info.hasManifest()) {
                if (id != null && (id.startsWith("http") || id.startsWith("https"))) {
                    // A load already in progress returns here, leaving the summary and the
                    // remaining controls for the reload after that load succeeds.
                    if (this.manifestLoadTask != null) {
                        return;
                    }
                    Task2 task = new LandscapeManifestLoadTask(id);
                    task.onFinishSignal.addListener(this.manifestListener);
                    this.manifestLoadTask = task;
                    task.start();
                }
            } else {
                landscapeTitle = LocaleStrings.translate(info.getManifest().getName());
            }
            preference.setSummary(landscapeTitle);
            ((SwitchPreferenceCompat) findPreference("parallax_effect")).setChecked(WallpaperSettings.isParallaxEnabled());
            ((SwitchPreferenceCompat) findPreference("darkGlass")).setChecked(WallpaperSettings.isDarkGlass());
            ((SwitchPreferenceCompat) findPreference("darkStatusBarBackground")).setChecked(WallpaperSettings.isDarkStatusBarBackground());
            ((SwitchPreferenceCompat) findPreference("centered")).setChecked(WallpaperSettings.isCentered());
            TwoStatePreference o = findPreference("full_screen");
            if (o != null) {
                ((SwitchPreferenceCompat) o).setChecked(!WallpaperSettings.isShiftEnabled());
            }
            SoundPreference sp = findPreference("sound");
            // The 0–1 volume is scaled to 0–100 and truncated, so 0.457 gives 45.
            sp.setStoredProgress((int) (WallpaperSettings.getSoundVolume() * 100.0f));
            ((SwitchPreferenceCompat) findPreference("show_weather")).setChecked(InspectorSettings.isInspectorVisible());
        }

        private void onPreferencesReady() {
            buildPreferenceScreen();
        }

        private void refreshOnStart() {
            reloadValues();
        }

        /**
         * Translates titles and summaries and removes entries that do not apply. Set-as-wallpaper
         * stays only when opened in the app, while vote and about stay only when not. Vote is also
         * removed when the local server is used, and full screen is removed when the display
         * density is -1.
         */
        private void buildPreferenceScreen() {
            Preference p;
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            p = findPreference("set_as_wallpaper");
            p.setTitle(LocaleStrings.translate("Set As Wallpaper"));
            if (!this.inApp) {
                root.removePreference(p);
            }
            p = findPreference("vote");
            p.setTitle(LocaleStrings.translate("Vote!"));
            p.setSummary(LocaleStrings.translate("Vote for YoWindow, thank you") + " :)");
            p.setOnPreferenceClickListener(this);
            if (this.inApp || HostModel.useLocalServer) {
                root.removePreference(p);
            }
            p = findPreference("about");
            p.setTitle(LocaleStrings.translate("About"));
            p.setOnPreferenceClickListener(this);
            if (this.inApp) {
                root.removePreference(p);
            }
            p = findPreference("landscape");
            p.setTitle(LocaleStrings.translate("Landscape"));
            p.setOnPreferenceClickListener(this);
            p = findPreference("enable_animations");
            p.setTitle(LocaleStrings.translate("Enable animations"));
            p.setSummary(LocaleStrings.translate("No animation - almost no battery power consumed."));
            p.setOnPreferenceClickListener(this);
            p = findPreference("parallax_effect");
            p.setTitle(LocaleStrings.translate("Parallax effect"));
            p.setSummary(LocaleStrings.translate("An illusion of 3D space when you tilt the device"));
            p = findPreference("darkGlass");
            p.setTitle(LocaleStrings.translate("Dark glass"));
            p.setSummary(LocaleStrings.translate("App icons are easy to see"));
            p = findPreference("darkStatusBarBackground");
            p.setTitle(LocaleStrings.translate("Dark background under Status Bar"));
            p = findPreference("centered");
            p.setTitle(LocaleStrings.translate("Centered"));
            Preference preference = findPreference("full_screen");
            preference.setTitle(LocaleStrings.translate("Full Screen"));
            if (DisplayDensity.getInstance().getDensity() == -1) {
                root.removePreference(preference);
            }
            Preference soundPreference = findPreference("sound");
            if (soundPreference != null) {
                soundPreference.setTitle(LocaleStrings.translate("Sound"));
            }
            preference = findPreference("show_weather");
            preference.setTitle(LocaleStrings.translate("Show weather"));
        }

        private void reloadValues() {
            loadPreferenceValues();
        }

        /**
         * Opens the organizer in selection mode for the home location, passing both the #home
         * alias and its resolved id. Request code 1 is the one onActivityResult accepts.
         */
        private void openLandscapeOrganizer() {
            Intent intent = new Intent();
            String resolvedLocationId = HostManager.getInstance().getModel().getLocationModel().resolveId("#home");
            intent.putExtra("locationId", "#home");
            intent.putExtra("resolvedLocationId", resolvedLocationId);
            intent.putExtra("openEnabled", true);
            intent.putExtra("extra_landscape_selection_mode", true);
            intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }

        @Override
        protected void onSettingsCreate(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.wallpaper_settings);
            // Read before the host load finishes, because buildPreferenceScreen uses it to choose
            // which entries to remove.
            this.inApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            // Building the screen waits for the host load, since it reads host state such as the
            // local-server flag.
            HostManager.getInstance().requestLoadWithCallback(() -> onPreferencesReady());
        }

        /**
         * Handles vote, about and landscape clicks. Set-as-wallpaper is checked separately: it
         * sets result 7 on the activity, finishes it, and is the only key that returns true.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("vote".equalsIgnoreCase(key)) {
                String uri = HostModel.getStoreLink();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                // If no app handles the store link, a web store page is tried; if that also fails,
                // the error is only logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e2) {
                        DebugLog.logThrowable(e);
                    }
                }
            } else if ("about".equalsIgnoreCase(key)) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                // An existing About screen is reused instead of stacked.
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
            }
            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
                getActivity().setResult(7);
                getActivity().finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyView() {
            if (this.manifestLoadTask != null) {
                this.manifestLoadTask.cancel();
            }
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            if (this.initialized) {
                saveOptions();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The set-as-wallpaper click listener is attached here, since buildPreferenceScreen
            // does not attach one. The entry is null after its removal outside the app.
            Preference p = findPreference("set_as_wallpaper");
            if (p != null) {
                p.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onStart() {
            DebugLog.logDebug("WallpaperSettingsActivity.onStart()");
            super.onStart();
            // Each start reloads the values after the host load callback, so settings changed
            // elsewhere appear.
            HostManager.getInstance().requestLoadWithCallback(() -> refreshOnStart());
        }
    }

    public WallpaperSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected SettingsFragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the activity is ready are dropped, as are any whose request
        // code is not the organizer's 1.
        if (!isReady()) {
            return;
        }
        if (requestCode != 1) {
            return;
        }
        onLandscapeOrganizerResult(resultCode, data);
    }

    /**
     * A null intent is logged and ignored, and a result other than RESULT_OK changes nothing.
     */
    public void onLandscapeOrganizerResult(int resultCode, Intent intent) {
        if (intent == null) {
            DebugLog.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped");
        } else if (resultCode == Activity.RESULT_OK) {
            this.selectToGeoLocation = intent.getBooleanExtra("extra_select_to_geo_location", false);
            onLandscapeSelected(intent.getStringExtra("selectedLandscapeId"));
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // The volume keys control the sound preference.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(LocaleStrings.translate("Wallpaper"));
    }

    /**
     * Resolves the chosen id. A content: id starts an import, and importFinishListener later
     * applies the imported landscape's URI. Any other id is applied at once, and the fragment
     * reloads its values so the landscape summary updates.
     */
    private void onLandscapeSelected(String id) {
        String resolvedId = HostManager.getInstance().getSessionHelper().resolveLandscapeId(id);
        // Content URIs have to be imported before the landscape can be applied
        if (FileUtils.hasScheme(resolvedId)) {
            if (resolvedId.startsWith("content:")) {
                this.landscapeTask = new LandscapeImportTask(Uri.parse(resolvedId));
                this.landscapeTask.onFinishSignal.addListener(this.importFinishListener);
                showProgress();
                this.landscapeTask.start();
                return;
            }
        }
        applyLocation(id);
        ((SettingsFragment) getFragment()).loadPreferenceValues();
    }

    /**
     * Clears the wallpaper's own landscape selection and applies Options. It then looks up the
     * info for the server landscape id of the selected location and assigns the landscape there,
     * or to the IP location source when geolocation was chosen. Finally it dispatches the change
     * and notifies and flushes the location manager.
     */
    private void applyLocation(String locationId) {
        WallpaperSettings.setSelectedLandscapeId(null);
        Options.getWrite().apply();
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        LocationInfo info = LocationInfoCollection.requireInfo(locationManager.getServerLandscapeIdFor(locationManager.getSelectedId()));
        if (this.selectToGeoLocation) {
            GeoLocationInfo geoInfo = locationManager.getIpLocationSource();
            info.setLandscapeId("#global");
            geoInfo.setLandscape(locationId);
        } else {
            info.setLandscapeId(locationId);
        }
        info.dispatchChange();
        locationManager.notifyUpdated();
        locationManager.flushPendingEvent();
    }

    /**
     * Shows one non-cancelable indeterminate dialog; a call while a dialog is already held does
     * nothing.
     */
    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(LocaleStrings.translate("Please wait..."));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
        }
    }

    /**
     * Cancels and forgets the dialog, so a later showProgress creates a new one; with no dialog
     * held it does nothing.
     */
    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
            this.progressDialog = null;
        }
    }
}
