/*
 * Lists forecast weather providers as a radio group and, when the screen stops with a changed
 * pick, hands the new provider to WeatherSettingsController and applies it. onCreate creates the
 * controller and loads the location before the superclass builds the actions, because
 * onCreateActions needs the saved location. Provider titles act as codes: an empty title stands
 * for no provider (null), and the item whose title equals the selected forecast id is checked.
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

public class WeatherForecastFragment extends BaseSettingsFragment {

    /**
     * Both codes start null and are set together only when a listed item matches the selected
     * provider; a click then changes only selectedProviderCode.
     */
    private String initialProviderCode;
    private String selectedProviderCode;
    private WeatherSettingsController weatherSettings;
    private List<LabelText> providers;

    public WeatherForecastFragment() {
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        String title = LocaleStrings.translate("Weather forecast");
        return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int)action.getId();
        String title = providers.get(index).title;
        // An empty title maps to null, the same value as having no provider selected.
        selectedProviderCode = "".equals(title) ? null : title;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the actions and so calls onCreateActions,
        // which reads the saved location.
        weatherSettings = new WeatherSettingsController();
        weatherSettings.loadLocation();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // With no click both fields still hold the same reference and nothing is saved; otherwise
        // the new code is set as the global forecast provider and applied.
        if (initialProviderCode != selectedProviderCode) {
            weatherSettings.selectGlobalProvider(selectedProviderCode, "forecast");
            weatherSettings.apply();
        }

        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<LabelText> displayList = ProviderListController.buildProviderItems(WeatherServices.getSelectedProviderId("forecast"), weatherSettings.getSavedLocation().isSpecialRegionSecond());
        String selectedTitle = WeatherServices.getSelectedProviderId("forecast");
        // A null selection becomes "", so it matches the list item with an empty title.
        if (selectedTitle == null) selectedTitle = "";

        for (int i = 0; i < displayList.size(); i++) {
            LabelText providerInfo = displayList.get(i);
            String subtitle = providerInfo.subtitle;
            CharSequence summarySequence = providerInfo.text;
            String summary = summarySequence == null ? "" : summarySequence.toString();
            GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity())
                .id(i)
                .title(subtitle)
                .checkSetId(1)
                .description(summary);
            GuidedAction action = actionBuilder.build();

            if (providerInfo.title.equals(selectedTitle)) {
                initialProviderCode = selectedTitle;
                selectedProviderCode = selectedTitle;
                action.setChecked(true);
            }

            actions.add(action);
        }
        // Kept so that a click can map its action id, which is the list index, back to the
        // provider title.
        providers = displayList;
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

}
