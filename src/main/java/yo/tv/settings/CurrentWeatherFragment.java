/*
 * Guided step that shows one checkable action per current weather provider and records the user's
 * pick. The pick is saved globally for "current" weather only when the screen stops and the pick
 * has changed. Action ids are indexes into the provider list, and onGuidedActionClicked() maps
 * them back through it.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.weather.current.WeatherServices;
import rs.lib.mp.locale.LocaleStrings;
import yo.app.R;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.label.LabelText;

/**
 * Lists the current weather providers as a single-choice group and saves the pick when the screen
 * stops, as WeatherForecastFragment does for the forecast.
 */
public class CurrentWeatherFragment extends BaseSettingsFragment {
    /**
     * Set only when a listed provider matches the saved one; null otherwise.
     */
    private String initialProviderCode;
    private String selectedProviderCode;
    private WeatherSettingsController weatherSettings;
    /**
     * Same order as the actions, so an action id is also an index here.
     */
    private List<LabelText> providers;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = LocaleStrings.translate("Current weather");
        return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The id was set to the list index in onCreateActions.
        String title = providers.get((int) action.getId()).title;
        // The default provider has an empty title and is stored as null.
        selectedProviderCode = "".equals(title) ? null : title;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate(), because the guided step builds its actions there and
        // onCreateActions reads the saved location.
        weatherSettings = new WeatherSettingsController();
        weatherSettings.loadLocation();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        if (initialProviderCode != selectedProviderCode) {
            // Saves the pick for "current" weather only, then applies the change.
            weatherSettings.selectGlobalProvider(selectedProviderCode, "current");
            weatherSettings.apply();
        }
        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<LabelText> displayList = ProviderListController.buildProviderItems(WeatherServices.getSelectedProviderId("current"), weatherSettings.getSavedLocation().isSpecialRegionSecond());
        String selectedTitle = WeatherServices.getSelectedProviderId("current");
        // The default provider has an empty title, so null maps to "" for it to be found checked.
        if (selectedTitle == null) selectedTitle = "";
        for (int i = 0; i < displayList.size(); i++) {
            LabelText providerInfo = displayList.get(i);
            CharSequence text = providerInfo.text;
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(providerInfo.subtitle)
                    .checkSetId(1)
                    .description(text == null ? "" : text.toString())
                    .build();
            if (providerInfo.title.equals(selectedTitle)) {
                initialProviderCode = selectedTitle;
                selectedProviderCode = selectedTitle;
                // Pre-checks the saved provider and starts both codes at it, so stopping without a
                // pick saves nothing.
                action.setChecked(true);
            }
            actions.add(action);
        }
        providers = displayList;
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }
}
