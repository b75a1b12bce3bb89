/*
 * Menu with two entries, current weather (id 1) and forecast (id 2), each opening a sub-step and
 * describing its selected provider by name. Descriptions start empty and are filled by
 * refreshTitles in onStart. While started, the fragment also listens to
 * WeatherServices.providerEvents and refreshes on each event. The listener is removed in onStop,
 * so it is registered only between start and stop.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.weather.current.WeatherServices;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;
import yo.app.R;

public class WeatherMenuFragment extends GuidedStepFragment {

    /**
     * Held in a field so that the same instance can be removed in onStop.
     */
    private EventListener<Event> providerListener = e -> {
        onProviderChanged(e);
    };

    public WeatherMenuFragment() {

    }

    /**
     * Static so MainSettingsFragment can build its summary; a null code gives the translated
     * "Default", any other code the provider name from WeatherServices.
     */
    public static String providerTitle(String code) {
        if (CommonUtils.safeEquals(code, null)) {
            return LocaleStrings.translate("Default");
        }

        String title = WeatherServices.getProviderName(code);
        return title;
    }

    private void onProviderChanged(Event e) {
        refreshTitles();
    }

    private void openCurrent() {
        GuidedStepFragment fragment = new CurrentWeatherFragment();
        GuidedStepFragment.add(getFragmentManager(), fragment);
    }

    private void openForecast() {
        GuidedStepFragment fragment = new WeatherForecastFragment();
        GuidedStepFragment.add(getFragmentManager(), fragment);
    }

    private void refreshTitles() {
        List<GuidedAction> actions = getActions();

        for (int i = 0; i < actions.size(); i++) {
            String providerId = null;

            GuidedAction action = actions.get(i);
            // Matches entries by action id rather than position and skips any other action.
            if (action.getId() == 1) {
                providerId = WeatherServices.getSelectedProviderId("current");
            } else if (action.getId() == 2) {
                providerId = WeatherServices.getSelectedProviderId("forecast");
            } else {
                continue;
            }

            String title = providerTitle(providerId);
            action.setDescription(title);
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {

        String title = "Weather";
        title = LocaleStrings.translate(title);
        String breadcrumb = getString(R.string.app_name);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();

        // Ids 1 and 2 open a sub-step without calling super; only other ids reach the default
        // click handling.
        switch (id) {
            case 1:
                openCurrent();
            break;
            case 2:
                openForecast();
            break;
            default:
            super.onGuidedActionClicked(action);
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshTitles();

        // Added after the first refresh, so provider changes that arrive later while this step is
        // started update the descriptions too.
        WeatherServices.providerEvents.addListener(providerListener);
    }

    @Override
    public void onStop() {
        WeatherServices.providerEvents.removeListener(providerListener);

        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Descriptions start empty and are filled with provider names in onStart.
        actions.add(
                new GuidedAction.Builder(getActivity())
                .id(1)
                .title(LocaleStrings.translate("Current weather"))
                .description("")
                .build()
        );

        actions.add(
                new GuidedAction.Builder(getActivity())
                .id(2)
                .title(LocaleStrings.translate("Weather forecast"))
                .description("")
                .build()
        );

        super.onCreateActions(actions, savedInstanceState);
    }
}
