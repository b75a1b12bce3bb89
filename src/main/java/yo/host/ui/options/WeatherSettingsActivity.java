/*
 * Screen showing which weather providers supply current weather and forecasts, both globally and
 * for the selected location, with three parameter switches tied to the Rallelix provider. doCreate
 * builds a WeatherSettingsController, loads the location, and fills the three provider rows and
 * the switches. Each row opens a sub-screen under its own request code, and onActivityResult
 * redraws the rows that screen could change. Each switch shows checked and disabled when Rallelix
 * is in use everywhere, and unchecked and enabled otherwise. Tapping an enabled switch asks
 * whether to move to Rallelix. The Fix Weather button closes the screen with result code 1.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.host.BaseActivity;
import app.weather.current.WeatherServices;

import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.lib.mp.model.location.LocationManager2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

public class WeatherSettingsActivity extends BaseActivity {

    /**
     * Created in doCreate and null before that; onActivityResult uses the null to decide whether a
     * result must wait.
     */
    private WeatherSettingsController settings;
    /**
     * Holds a request code that arrived before doCreate built settings; -1 means none. doCreate
     * replays it once the views exist.
     */
    private int pendingRequestCode = -1;

    public WeatherSettingsActivity() {
        super(HostManager.getInstance().loadCallback);
    }

    /**
     * Cancelling the use-provider dialog leaves the providers unchanged, so the switches are
     * redrawn from settings to undo the tap that started the dialogs.
     */
    private void refreshOnDialogCancel(DialogInterface dialog) {
        updateAllSwitches();
    }

    /**
     * Declining the parameter dialog puts the tapped switch back into the state the settings
     * imply.
     */
    private void refreshOnParameterDecline(DialogInterface dialog, int id) {
        updateAllSwitches();
    }

    private void refreshOnParameterDialogCancel(DialogInterface dialog) {
        updateAllSwitches();
    }

    /**
     * Request codes 1, 2 and 3 identify the current, forecast and location sub-screens in
     * handleActivityResult.
     */
    private void openDefaultWeatherSettings(View events) {
        Intent defaultWeatherSettingsActivity = new Intent(this, CurrentWeatherSettingsActivity.class);
        startActivityForResult(defaultWeatherSettingsActivity, 1);
    }

    private void openForecastWeatherSettings(View events) {
        Intent forecastWeatherSettingsActivity = new Intent(this, ForecastWeatherSettingsActivity.class);
        startActivityForResult(forecastWeatherSettingsActivity, 2);
    }

    private void openLocationWeatherSettings(View events) {
        Intent intent = new Intent(this, LocationWeatherSettingsActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Only a change made by the user's touch opens the dialog. The three switch handlers differ
     * only in the title they pass.
     */
    private void onRainChanceChecked(String title, CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        showParameterProviderDialog(title);
    }

    private void onUvIndexChecked(String title, CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        showParameterProviderDialog(title);
    }

    private void onWaterTemperatureChecked(String title, CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        showParameterProviderDialog(title);
    }

    /**
     * Returns result code 1 to the launching activity and closes; the Fix Weather button handler
     * is its only caller here.
     */
    private void finishWithResult() {
        setResult(1);
        finish();
    }

    private void showUseProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message names the Rallelix provider and the location whose own overrides are cleared
        // if the user answers Yes.
        String text = LocaleStrings.formatString("Do you want to use \"{0}\" for \"{1}\"?", WeatherServices.getProviderName("rallelix"), settings.getLocation().getFullDisplayName());
        builder.setMessage(text);
        builder.setPositiveButton(LocaleStrings.translate("Yes"), (dialog, id) -> onUseProviderConfirmed(dialog, id));
        builder.setNegativeButton(LocaleStrings.translate("No"), (dialog, id) -> onUseProviderDeclined(dialog, id));
        builder.setOnCancelListener(dialog -> refreshOnDialogCancel(dialog));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown after the user taps a parameter switch. Yes goes on to checkProviderSettings, while No
     * or cancel redraws the switches, which reverts the tap.
     */
    private void showParameterProviderDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = LocaleStrings.formatString("Parameter \"{0}\" is provided by \"{1}\" weather service only.", title, WeatherServices.getProviderName("rallelix")) + "\n\n" + LocaleStrings.formatString("Receive weather from \"{0}\"?", WeatherServices.getProviderName("rallelix"));
        builder.setMessage(text);
        builder.setPositiveButton(LocaleStrings.translate("Yes"), (dialog, id) -> confirmProviderChange(dialog, id));
        builder.setNegativeButton(LocaleStrings.translate("No"), (dialog, id) -> refreshOnParameterDecline(dialog, id));
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialog2 -> refreshOnParameterDialogCancel(dialog2));
        dialog.show();
    }

    private void updateCurrentProviderProperty() {
        PropertyView property = (PropertyView) findViewById(R.id.current_provider_property);
        property.setTitle(LocaleStrings.translate("Current weather"));
        property.setSummary(settings.getCurrentDisplayName());
        property.setOnClickListener((v) -> openDefaultWeatherSettings(v));
    }

    private void updateForecastProviderProperty() {
        PropertyView property = (PropertyView) findViewById(R.id.forecast_provider_property);
        property.setTitle(LocaleStrings.translate("Weather forecast"));
        // A null global forecast selection shows "Default"; any other id shows the provider's
        // display name.
        String globalId = WeatherServices.getSelectedProviderId("forecast");
        String defaultSummary = LocaleStrings.translate("Default");
        String summary = globalId != null ? getForecastProviderSummary("forecast", globalId) : defaultSummary;
        property.setSummary(summary);
        property.setOnClickListener((v) -> openForecastWeatherSettings(v));
    }

    private void updateLocationProviderProperty() {
        PropertyView property = (PropertyView) findViewById(R.id.location_provider_property);
        property.setTitle(settings.getLocation().getFullDisplayName());
        property.setSummary(settings.getSummary());
        // The location summary can be long, so it is capped at three lines.
        property.getSummary().setMaxLines(3);
        property.setOnClickListener((v) -> openLocationWeatherSettings(v));
    }

    private void updateRainChanceSwitch() {
        YoSwitch switch_ = (YoSwitch) findViewById(R.id.show_rain_chance);
        String title = LocaleStrings.translate("Rain chance");
        switch_.setText(title);
        switch_.setOnCheckedChangeListener(null);
        boolean valuesEnabled = areParametersEnabled();
        boolean isEnabled = !valuesEnabled;
        switch_.setEnabled(isEnabled);
        // The listener is detached before setChecked so that restoring the state from code does
        // not reach the handler. It is reattached afterwards with the current title.
        switch_.setOnCheckedChangeListener(null);
        switch_.setChecked(valuesEnabled);
        switch_.setOnCheckedChangeListener((buttonView, isChecked) -> onRainChanceChecked(title, buttonView, isChecked));
    }

    private void updateUvIndexSwitch() {
        YoSwitch switch_ = (YoSwitch) findViewById(R.id.show_uv_index);
        String title = LocaleStrings.translate("UV index");
        switch_.setText(title);
        switch_.setOnCheckedChangeListener(null);
        boolean valuesEnabled = areParametersEnabled();
        boolean isEnabled = !valuesEnabled;
        switch_.setEnabled(isEnabled);
        switch_.setOnCheckedChangeListener(null);
        switch_.setChecked(valuesEnabled);
        switch_.setOnCheckedChangeListener((buttonView, isChecked) -> onUvIndexChecked(title, buttonView, isChecked));
    }

    private void updateWaterTemperatureSwitch() {
        YoSwitch switch_ = (YoSwitch) findViewById(R.id.show_water_temperature);
        switch_.setOnCheckedChangeListener(null);
        String title = LocaleStrings.translate("Water temperature");
        switch_.setText(title);
        boolean valuesEnabled = areParametersEnabled();
        boolean isEnabled = !valuesEnabled;
        switch_.setEnabled(isEnabled);
        switch_.setOnCheckedChangeListener(null);
        switch_.setChecked(valuesEnabled);
        switch_.setOnCheckedChangeListener((buttonView, isChecked) -> onWaterTemperatureChecked(title, buttonView, isChecked));
    }

    /**
     * Every dialog outcome that leaves the providers unchanged comes back here to redraw the
     * switches from the stored state.
     */
    private void updateAllSwitches() {
        updateWaterTemperatureSwitch();
        updateUvIndexSwitch();
        updateRainChanceSwitch();
    }

    /**
     * When true, location-level overrides are cleared first so the global Rallelix selections take
     * effect for this location. When false, the overrides are already null or Rallelix ids, so they
     * are kept. In both cases the global current and forecast providers are then set to Rallelix.
     */
    private void setDefaultProvider(boolean useRallelixForForecasts) {
        if (useRallelixForForecasts) {
            settings.clearProvider("current");
            settings.clearProvider("forecast");
        }
        // The nowcasting id goes to current weather and the plain Rallelix id to forecasts. All
        // rows and switches are then redrawn because both scopes may have changed.
        settings.selectGlobalProvider("rallelix-nowcasting", "current");
        settings.selectGlobalProvider("rallelix", "forecast");
        updateAllSwitches();
        updateCurrentProviderProperty();
        updateForecastProviderProperty();
        updateLocationProviderProperty();
    }

    private String getForecastProviderSummary(String scope, String providerId) {
        // safeEquals with null matches only a null id, which gets the "Default" label.
        if (CommonUtils.safeEquals(providerId, null)) return LocaleStrings.translate("Default");
        String name = WeatherServices.getProviderName(providerId);
        return name;
    }

    /**
     * Codes 1 and 2 follow sub-screens that may change global choices, so settings.apply() runs
     * before redrawing; code 3 only redraws the switches. Any other code returns without touching
     * the views. Example: after the forecast screen (code 2), settings are applied, the forecast
     * row and the switches are redrawn, then the current and location rows.
     */
    private void handleActivityResult(int requestCode) {
        if (requestCode == 1) {
            settings.apply();
            updateCurrentProviderProperty();
            updateForecastProviderProperty();
            updateAllSwitches();
        } else if (requestCode == 2) {
            settings.apply();
            updateForecastProviderProperty();
            updateAllSwitches();
        } else if (requestCode == 3) {
            updateAllSwitches();
        } else {
            return;
        }
        updateCurrentProviderProperty();
        updateLocationProviderProperty();
    }

    private void confirmProviderChange(DialogInterface dialog, int id) {
        checkProviderSettings();
    }

    /**
     * A location override that is set but not Rallelix needs confirmation before it is cleared.
     * Otherwise the global providers can be switched without asking.
     */
    private void checkProviderSettings() {
        String currentId = settings.getProviderId("current");
        String forecastId = settings.getProviderId("forecast");
        // Example: a location current override of "rallelix-nowcasting" with a null forecast
        // override gives false, so the providers switch without a dialog. A forecast override with
        // any other non-null id gives true.
        boolean forecastProviderSelected = (forecastId != null && !isForecastProvider(forecastId)) || (currentId != null && !isForecastProvider(currentId));
        if (forecastProviderSelected) {
            showUseProviderDialog();
        } else {
            setDefaultProvider(false);
        }
    }

    private boolean isForecastProvider(String providerId) {
        // Both Rallelix ids count as a match. A null id never matches, so a null global selection
        // leaves the switches unchecked in areParametersEnabled.
        return "rallelix".equals(providerId) || "rallelix-nowcasting".equals(providerId);
    }

    // True only when Rallelix supplies both current weather and forecast, globally and for the location
    private boolean areParametersEnabled() {
        // Example: a global forecast of "rallelix" and a global current of "rallelix-nowcasting"
        // make rallelixEnabled true. If the location then overrides current with another
        // provider's id, disabled is true and the result is false.
        boolean rallelixEnabled = isForecastProvider(WeatherServices.getSelectedProviderId("forecast")) && isForecastProvider(WeatherServices.getSelectedProviderId("current"));
        String currentId = settings.getProviderId("current");
        String forecastId = settings.getProviderId("forecast");
        // A null override means the location follows the global provider, so only a non-Rallelix id
        // that is actually set turns the parameters off.
        boolean disabled = (currentId != null && !isForecastProvider(currentId)) || (forecastId != null && !isForecastProvider(forecastId));
        boolean forecastProviderSelected = rallelixEnabled && !disabled;
        return forecastProviderSelected;
    }

    private void onToolbarNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Handles the "Fix Weather" button click.
     */
    private void onReportWeatherClick(View v) {
        finishWithResult();
    }

    private void onUseProviderConfirmed(DialogInterface dialog, int id) {
        setDefaultProvider(true);
    }

    private void onUseProviderDeclined(DialogInterface dialog, int id) {
        updateAllSwitches();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow behaves like Back.
        toolbar.setNavigationOnClickListener(v -> onToolbarNavigationClick(v));
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleStrings.translate("Weather"));
        // settings is created only here. loadLocation must run before any row reads
        // settings.getLocation().
        this.settings = new WeatherSettingsController();
        this.settings.loadLocation();
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();

        // buttons
        Button button = (Button)findViewById(R.id.report_weather_button);
        button.setText(LocaleStrings.translate("Fix Weather"));
        // Fix Weather is enabled only when the selected location id is "#home".
        button.setEnabled("#home".equals(locationManager.getSelectedId()));
        button.setOnClickListener(v -> onReportWeatherClick(v));

        updateCurrentProviderProperty();
        updateForecastProviderProperty();
        updateLocationProviderProperty();
        updateAllSwitches();
        // Replays a result that arrived before settings existed, now that the settings and views
        // are set up.
        if (this.pendingRequestCode != -1) {
            handleActivityResult(this.pendingRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When isReady() is false, the result is dropped without being stored.
        if (!this.isReady()) {
            return;
        }
        // Settings are not built yet, so the code is kept for doCreate to replay. Only the latest
        // such code is kept.
        if (this.settings == null) {
            this.pendingRequestCode = requestCode;
            return;
        }
        handleActivityResult(requestCode);
    }
}
