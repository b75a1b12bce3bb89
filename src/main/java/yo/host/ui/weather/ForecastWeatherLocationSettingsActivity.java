/*
 * A screen for picking the forecast provider of a single location. doCreate takes the location
 * from the extra_location_id extra, or the current location when the extra is absent, and
 * configures a ProviderListController with that location's forecast provider code and selected id.
 * Each provider event saves the choice at once with a false flag. Leaving by back with a user
 * selection saves again with a true flag and returns RESULT_OK. In both paths an empty selected id
 * is stored as null.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;

import app.host.BaseActivity;
import yo.app.R;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfo;

public class ForecastWeatherLocationSettingsActivity extends BaseActivity {
    private WeatherSettingsController controller;
    private ProviderListController helper;

    private EventListener<Event> locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            String providerId = helper.getSelectedProviderId();
            if ("".equals(providerId)) {
                providerId = null;
            }
            saveLocation(providerId);
        }
    };

    public ForecastWeatherLocationSettingsActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void saveLocation(String providerId) {
        controller.selectForecastProvider(providerId, false);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_location_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String id = intent.getStringExtra("extra_location_id");

        controller = new WeatherSettingsController();
        // Without the extra, the controller loads its default location; with it, the given id
        // picks the location before getLocation is read.
        if (id == null) {
            controller.loadLocation();
        } else {
            controller.setLocationId(id);
        }
        LocationInfo info = controller.getLocation();
        setTitle(LocaleStrings.translate("Weather forecast") + " - " + info.getNameOrServerName());

        helper = new ProviderListController(this);
        helper.setLocation(info);
        helper.setProviderCode(controller.getLocationProperty("forecast"));
        helper.setSelectedProviderId(controller.getProviderId("forecast"));
        helper.initView();
        helper.providerEvent.addListener(locationListener);
    }

    @Override
    protected void doDestroy() {
        helper.notifyProviderListChanged();
    }

    @Override
    public void onBackPressed() {
        // Back can arrive before doCreate has built the helper, in which case default handling
        // applies.
        if (helper == null) {
            super.onBackPressed();
            return;
        }
        boolean hasSelection = helper.isUserSelected();
        Intent intent = new Intent();
        if (hasSelection) {
            String providerId = helper.getSelectedProviderId();
            if ("".equals(providerId)) {
                providerId = null;
            }
            // Saved again, this time with the true flag, even though the event listener may
            // already have saved the same id with false.
            controller.selectForecastProvider(providerId, true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
