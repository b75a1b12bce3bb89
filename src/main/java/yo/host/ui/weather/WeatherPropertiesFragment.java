/*
 * Shows a two-row list for one location, with the current-weather source in row 0 and the forecast
 * source in row 1, and the location id arrives in the fragment arguments. Tapping a row starts the
 * matching settings activity for a result, using request code 1 for current and 2 for forecast.
 * When a result comes back with RESULT_OK, the controller applies the location's changes and only
 * the affected row's text is rebuilt. Both refresh methods look rows up by index, so the order in
 * which rows are added in setupViews must stay the same.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.host.BaseFragment;
import app.weather.current.WeatherServices;
import app.input.inertia.LabelSpec;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.Station;

public class WeatherPropertiesFragment extends BaseFragment {
    private PropertyListAdapter adapter;
    private String locationId;
    private LocationInfo location;
    private LocationManager2 locationManager;
    private String resolvedLocationId;
    private WeatherSettingsController settingsController;
    private List<LabelSpec> properties;
    private ListView listView;

    /**
     * Reads the LabelSpec carried as the tapped row view's tag and matches its title against the
     * keys the rows were built with. A title other than "current" or "forecast" starts nothing.
     * Request codes 1 and 2 must stay in step with onSettingsResult.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View grandChild, int position, long rowId) {
            String propertyName = ((LabelSpec)grandChild.getTag()).title;
            boolean isCurrent = CommonUtils.safeEquals(propertyName, "current");
            boolean isForecast = CommonUtils.safeEquals(propertyName, "forecast");
            Intent intent;
            if (isCurrent) {
                intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 1);
            }
            else if (isForecast) {
                intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 2);
            }
        }
    };

    public WeatherPropertiesFragment() {
        setLogTag("WeatherPropertiesFragment");
    }

    /**
     * Only the location id is stored. "arg_show_location_name" is not set here, so getBoolean
     * returns false for it and the name header stays hidden unless a caller adds that flag.
     */
    public static WeatherPropertiesFragment newInstance(String locationId) {
        WeatherPropertiesFragment result = new WeatherPropertiesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_location_id", locationId);
        result.setArguments(bundle);
        return result;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false, because the fragment's container
        // attaches the returned view itself.
        View result = (View)inflater.inflate(R.layout.weather_properties_layout, container, false);
        setupViews((ViewGroup)result);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onSettingsResult(requestCode, resultCode, data);
    }

    /**
     * Request code 1 goes to the current-weather handler and 2 to the forecast handler. Any other
     * code is ignored.
     */
    private void onSettingsResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1) {
            if (requestCode == 2) {
                onForecastSettingsResult(resultCode, data);
            }
        }
        else {
            onCurrentSettingsResult(resultCode, data);
        }
    }

    /**
     * getArguments() must be non-null, which newInstance guarantees. The controller is pointed at
     * the raw id, while the name header uses the resolved id's LocationInfo.
     */
    private void setupViews(ViewGroup root) {
        FragmentActivity activity = getActivity();
        Bundle bundle = getArguments();
        this.locationManager = HostManager.getInstance().getModel().getLocationModel();
        this.locationId = bundle.getString("extra_location_id");
        this.settingsController = new WeatherSettingsController();
        this.settingsController.setLocationId(this.locationId);
        // The raw id may differ from the key used by the info collection, so it is resolved before
        // the lookup.
        this.resolvedLocationId = this.locationManager.resolveId(this.locationId);
        this.location = LocationInfoCollection.requireInfo(this.resolvedLocationId);
        boolean showLocationName = bundle.getBoolean("arg_show_location_name");
        TextView nameView = (TextView)root.findViewById(R.id.location_name);
        nameView.setText(this.location.getNameOrServerName());
        nameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);
        this.listView = (ListView)root.findViewById(R.id.weatherList);
        // Order matters here: row 0 is added and then refreshed, because refreshCurrentItem reads
        // properties.get(0). Row 1 must exist before refreshForecastItem runs. The adapter is
        // still null during these first refreshes, so they skip notifyDataSetChanged.
        List<LabelSpec> list = new ArrayList<>();
        this.properties = list;
        list.add(new LabelSpec("current", LocaleStrings.translate("Current weather")));
        refreshCurrentItem();
        this.properties.add(new LabelSpec("forecast", LocaleStrings.translate("Weather forecast")));
        refreshForecastItem();
        this.adapter = new PropertyListAdapter(activity, R.layout.property_view_item, this.properties);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    private void onCurrentSettingsResult(int resultCode, Intent data) {
        // On cancel, the edits are neither applied nor shown.
        if (resultCode != Activity.RESULT_OK) {
        }
        else {
            // apply() dispatches the location's change and notifies and flushes the location
            // manager. The row text is rebuilt from that state afterwards.
            this.settingsController.apply();
            refreshCurrentItem();
        }
    }

    private void onForecastSettingsResult(int resultCode, Intent data) {
        // A cancelled forecast edit leaves the row and the location untouched.
        if (resultCode != Activity.RESULT_OK) {
        }
        else {
            this.settingsController.apply();
            refreshForecastItem();
        }
    }

    /**
     * If the controller's location has a station, the row shows the station title, for example
     * "Weather station: ABC Central". Otherwise it shows the provider name stored for the raw
     * location id under "current". The adapter null check covers the first call from setupViews.
     */
    private void refreshCurrentItem() {
        LabelSpec property = this.properties.get(0);
        Station station = this.settingsController.getLocation().getStation();
        if (station != null) {
            property.text = this.settingsController.getStationTitle();
        }
        else {
            String providerId = this.locationManager.getWeatherValue(this.locationId, "current");
            property.text = WeatherServices.getProviderName(providerId);
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the current row, the forecast row never shows a station and always shows a provider
     * name.
     */
    private void refreshForecastItem() {
        LabelSpec property = this.properties.get(1);
        String providerId = this.locationManager.getWeatherValue(this.locationId, "forecast");
        property.text = WeatherServices.getProviderName(providerId);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
}
