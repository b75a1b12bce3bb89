/*
 * Builds the top settings menu and routes clicks by action id: 1 starts the system daydream
 * screen, 2 opens units, 5 weather, 3 sound, and 4 only writes a debug log line. Each entry's
 * description shows a live summary: the conditions text, the current and forecast provider names,
 * and the volume percent. These are set when the actions are built and refreshed in each onStart,
 * so values changed in sub-steps appear on return. The daydream entry is added only when a store
 * and device check passes, so the list holds three or four entries.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.core.DebugLog;
import app.weather.current.WeatherServices;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;
import yo.app.R;
import yo.app.TextFormatter;
import yo.host.startup.HostModel;
import yo.host.options.SoundPrefs;
import yo.host.startup.StoreConfig;

@SuppressLint("NewApi")
public class MainSettingsFragment extends GuidedStepFragment {
    /**
     * References kept so onStart can rewrite their descriptions; daydreamAction stays null when
     * the entry is skipped.
     */
    private GuidedAction soundAction;
    private GuidedAction unitsAction;
    private GuidedAction weatherAction;
    private GuidedAction daydreamAction;

    public MainSettingsFragment() {
    }

    private String getVolumePercent() {
        // Volume is scaled by 100 and truncated, e.g. 0.456 gives 45, shown as "45%".
        int volume = (int) (SoundPrefs.getVolume() * 100.0F);
        String result = "" + volume + "%";
        return result;
    }

    private String getWeatherSummary() {
        String current = WeatherServices.getSelectedProviderId("current");
        String future = WeatherServices.getSelectedProviderId("forecast");

        // Null provider ids read as the translated "Default", e.g. no current provider and a
        // chosen forecast one gives "Default / " followed by the forecast provider's name.
        return WeatherMenuFragment.providerTitle(current) + " / " + WeatherMenuFragment.providerTitle(future);
    }

    private String getConditionsSummary() {
        return TextFormatter.describeConditions();
    }

    private void launchDaydream() {
        // Opens the platform TV settings daydream activity by explicit package and class name.
        try {
            String activityName = "com.android.tv.settings.device.display.daydream.DaydreamActivity";
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.tv.settings", activityName);
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no such activity exists on the device, this is logged and a short error toast
            // is shown.
            DebugLog.assertAction("TV Daydream activity not found");
            Toast.makeText(getActivity(), LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.analyticsAssert2("TV Daydream activity crashed", e + ", trace...\n" + Log2.stackTraceToString(e));
            // Any other launch failure falls back to this app's own daydream help step.
            GuidedStepFragment.add(getFragmentManager(), new DaydreamSettingsFragment());
        }
    }

    private void logLocations() {
        DebugLog.logDebug("onLocations()");
    }

    private void openSoundSettings() {
        GuidedStepFragment.add(getFragmentManager(), new SoundSettingsFragment());
    }

    private void openUnitsSettings() {
        GuidedStepFragment.add(getFragmentManager(), new UnitsFragment());
    }

    private void openWeatherSettings() {
        GuidedStepFragment.add(getFragmentManager(), new WeatherMenuFragment());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {

        String title = LocaleStrings.translate("Options");
        // When translate leaves "Options" as it is, the title reads "Settings" instead.
        if (title.equals("Options")) title = "Settings";
        String breadcrumb = getString(R.string.app_name);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids were fixed in onCreateActions; list position is not used because the daydream entry
        // may be absent.
        int id = (int)action.getId();

        switch (id) {
            case 1:
                launchDaydream();
            break;
            case 2:
                openUnitsSettings();
            break;
            case 3:
                openSoundSettings();
            break;
            case 4:
                logLocations();
            break;
            case 5:
                openWeatherSettings();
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
        // unitsAction is built unconditionally in onCreateActions, which runs before onStart, so
        // it has no null check.
        unitsAction.setDescription(conditions);

        if (weatherAction != null) {
            String weather = getWeatherSummary();
            weatherAction.setDescription(weather);
        }

        if (soundAction != null) {
            String volume = getVolumePercent();
            soundAction.setDescription(volume);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Daydream entry is hidden on Amazon builds and Amazon devices
        if (
            (StoreConfig.store != HostModel.Store.AMAZON)
            &&
            !(Flags.enabled && CommonUtils.safeEquals(Build.MANUFACTURER, "Amazon"))
        ) {
            // Id 1 is the daydream entry; its description is a fixed label rather than a live
            // summary.
            daydreamAction = new GuidedAction.Builder(getActivity())
                    .id(1)
                    .title(LocaleStrings.translate("Daydream"))
                    .description(LocaleStrings.translate("Set As Daydream"))
                    .build();
            actions.add(daydreamAction);
        }

        String conditions = getConditionsSummary();
        // Built from the same summary that onStart refreshes, so the first display already
        // matches.
        unitsAction = new GuidedAction.Builder(getActivity())
                .id(2)
                .title(LocaleStrings.translate("Units"))
                .description(conditions)
                .build();
        actions.add(unitsAction);

        String weather = getWeatherSummary();
        // Display order is units, weather, sound while their ids are 2, 5, 3; clicks go by id, so
        // reordering the entries needs no id change.
        weatherAction = new GuidedAction.Builder(getActivity())
                .id(5)
                .title(LocaleStrings.translate("Weather"))
                .description(weather)
                .build();
        actions.add(weatherAction);

        String volume = getVolumePercent();
        soundAction = new GuidedAction.Builder(getActivity())
                .id(3)
                .title(LocaleStrings.translate("Sound"))
                .description(volume)
                .build();
        actions.add(soundAction);

        super.onCreateActions(actions, savedInstanceState);
    }
}
