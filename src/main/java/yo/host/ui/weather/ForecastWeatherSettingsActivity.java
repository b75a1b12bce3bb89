/*
 * A screen for the global forecast provider. The provider list starts from the globally selected
 * forecast provider, and on back a user selection is saved as the global provider. When the
 * current location reports its own forecast provider, a dialog first asks whether to use the new
 * provider for that location. Yes clears the location's forecast entry before saving globally, No
 * saves globally only, and both answers finish the screen.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import rs.lib.mp.locale.LocaleStrings;

import app.host.BaseActivity;
import app.weather.current.WeatherServices;
import yo.app.R;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfo;

public class ForecastWeatherSettingsActivity extends BaseActivity {
    private WeatherSettingsController controller;
    private ProviderListController helper;
    public ForecastWeatherSettingsActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    /**
     * When isUserGroup is true, the location's forecast entry is cleared before the global
     * provider is set.
     */
    private void saveSetting(boolean isUserGroup) {
        String providerId = getSelectedId();
        if (isUserGroup) {
            controller.clearProvider("forecast");
        }
        controller.selectGlobalProvider(providerId, "forecast");
    }

    /**
     * An empty selection is turned into null before it is saved or named.
     */
    private String getSelectedId() {
        String providerId = helper.getSelectedProviderId();
        if ("".equals(providerId)) {
            providerId = null;
        }
        return providerId;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        saveSetting(true);
        finish();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        saveSetting(false);
        finish();
    }

    /**
     * Gives the name shown in the dialog; with no selection, it names the default forecast
     * provider instead.
     */
    private String getProviderDisplayId() {
        String providerId = getSelectedId();
        if (providerId == null) {
            providerId = WeatherServices.getDefaultProviderId("forecast");
        }
        return WeatherServices.getProviderName(providerId);
    }

    private void showConfirmDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(LocaleStrings.formatString("Do you want to use \"{0}\" for \"{1}\"?", getProviderDisplayId(), controller.getLocation().getNameOrServerName()));
        b.setPositiveButton(LocaleStrings.translate("Yes"), (dialog, which) -> onPositiveClick(dialog, which));
        b.setNegativeButton(LocaleStrings.translate("No"), (dialog, which) -> onNegativeClick(dialog, which));
        b.create().show();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleStrings.translate("Weather forecast"));

        controller = new WeatherSettingsController();
        controller.loadLocation();
        // The helper is configured from the saved location, not from getLocation.
        LocationInfo info = controller.getSavedLocation();
        controller.getLocation();

        helper = new ProviderListController(this);
        helper.setLocation(info);
        helper.setProviderCode(WeatherServices.getSelectedProviderId("forecast"));
        helper.setSelectedProviderId(WeatherServices.getSelectedProviderId("forecast"));
        helper.initView();
    }

    @Override
    protected void doDestroy() {
        helper.notifyProviderListChanged();
    }

    @Override
    public void onBackPressed() {
        boolean hasSelection = helper.isUserSelected();
        if (hasSelection) {
            // When the location reports its own forecast provider id, the choice is confirmed by
            // dialog, which saves and finishes on either answer. The return skips default back
            // handling.
            String providerId = controller.getProviderId("forecast");
            if (providerId != null) {
                showConfirmDialog();
                return;
            } else {
                // No location-specific provider: the global choice is saved, then normal back
                // handling follows.
                saveSetting(false);
            }
        }
        super.onBackPressed();
    }
}
