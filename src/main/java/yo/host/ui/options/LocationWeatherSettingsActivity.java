/*
 * Shows the weather settings of whichever location the host model has selected when the fragment
 * is built, and titles the screen with the translated word "Weather".
 */
package yo.host.ui.options;

import android.os.Bundle;

import app.host.BaseActivity;

import rs.lib.mp.locale.LocaleStrings;

import yo.host.HostManager;
import yo.host.ui.weather.WeatherPropertiesFragment;

/**
 * Weather providers of the selected location, with its name above them.
 */
public class LocationWeatherSettingsActivity extends BaseActivity<WeatherPropertiesFragment> {

    public LocationWeatherSettingsActivity() {
        super(HostManager.getInstance().loadCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleStrings.translate("Weather"));
    }

    @Override
    protected WeatherPropertiesFragment doCreateFragment(Bundle savedInstanceState) {
        // The id is read at each fragment creation, so it follows the selection at that moment.
        String locationId = HostManager.getInstance().getModel().getLocationModel().getSelectedId();
        WeatherPropertiesFragment fragment = WeatherPropertiesFragment.newInstance(locationId);
        // This writes into the Bundle that newInstance attached, so it relies on newInstance
        // having set arguments.
        fragment.getArguments().putBoolean("arg_show_location_name", true);
        return fragment;
    }
}
