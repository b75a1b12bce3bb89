/*
 * Holds one LocationInfo being edited, chosen by setLocationId or loadLocation, and most methods
 * dereference it, so one of those must run first. The select and clear methods write provider ids
 * or a station onto that location. The select methods publish right away only when their flag is
 * true, and clearProvider never publishes, so in those cases apply() must publish later.
 * Publishing always runs dispatchChange on the location, then notifyUpdated and flushPendingEvent
 * on the manager. Title and summary getters build display text from the location's "current" and
 * "forecast" provider ids or its station. toBundle packs coordinates, a landscape id and a night
 * flag for StationListController.
 */
package yo.host.ui.weather;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.weather.current.WeatherServices;
import app.core.DebugLog;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.map.LatLng2;
import rs.lib.mp.time.Clock;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.Station;

public class WeatherSettingsController {
    /**
     * Despite its name, this holds the host's LocationManager2. Ids are resolved through it and
     * every publish is flushed through it.
     */
    private LocationManager2 locationInfo = HostManager.getInstance().getModel().getLocationModel();
    /**
     * Looked up with the same resolved id as location in setLocationId.
     */
    private LocationInfo savedLocation;

    private LocationInfo location;
    private String locationId;
    /**
     * Holds the resolved location id from setLocationId, not a provider id. toBundle uses it to
     * tell whether a location was set.
     */
    private String currentProviderId;
    private AstroCalculator sunCalculator;

    /**
     * Order: the location dispatches its change first, then the manager is notified and its
     * pending event flushed.
     */
    public void apply() {
        getLocation().dispatchChange();
        this.locationInfo.notifyUpdated();
        this.locationInfo.flushPendingEvent();
    }

    /**
     * Throws before building anything if setLocationId never ran. The night flag is computed for
     * Clock.now() at the location's earth position.
     */
    public Bundle toBundle() {
        if (currentProviderId == null) {
            throw new RuntimeException("locationId missing");
        }
        Bundle result = new Bundle();
        LatLng2 coordinates = getCoordinates();
        result.putDouble(StationListController.ARG_LATITUDE, coordinates.getLatitude());
        result.putDouble(StationListController.ARG_LONGITUDE, coordinates.getLongitude());
        result.putString(StationListController.ARG_LOCATION_ID, location.getServerLandscapeIdRaw());
        long moment = Clock.now();
        result.putBoolean(StationListController.ARG_IS_NIGHT, this.isNight(moment, location));
        return result;
    }

    public LocationInfo getLocation() {
        return this.location;
    }

    /**
     * With a station, the text is the bold-id station title. Otherwise it is the provider name, or
     * "Default" when no id is set. If the name lookup yields null, the case is recorded to
     * Crashlytics and an empty string is returned instead of failing.
     */
    public CharSequence getCurrentProviderTitle() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        LocationInfo location = getLocation();
        String providerId = location.getProviderIdFor("current");
        if (location.getStation() != null) {
            builder.append(getStationTitle());
        }
        else {
            String title = providerNameOrDefault(providerId);
            if (title == null) {
                Crashlytics.setString("currentProviderId", providerId);
                Crashlytics.recordException(new IllegalStateException("providerName is null"));
                return "";
            }
            builder.append(title);
        }
        return builder;
    }

    /**
     * Safe when no location is set yet. A missing provider id falls back to the service default
     * for "current". The station form comes back as a plain String, so the bold id is lost.
     */
    public CharSequence getCurrentTitle() {
        Station station = this.location != null ? this.location.getStation() : null;
        if (station == null) {
            String providerId = this.getProviderId("current");
            if (providerId == null) {
                providerId = WeatherServices.getDefaultProviderId("current");
            }
            return WeatherServices.formatProviderTitle("current", providerId);
        }
        return describeStation(station);
    }

    /**
     * Looks up the raw, unresolved location id, unlike the location field, which uses the resolved
     * one.
     */
    public String getLocationProperty(String name) {
        return this.locationInfo.getRequestValue(this.locationId, name);
    }

    public CharSequence getForecastTitle() {
        String providerId = getProviderId("forecast");
        if (providerId == null) {
            providerId = WeatherServices.getDefaultProviderId("forecast");
        }
        return WeatherServices.formatProviderTitle("forecast", providerId);
    }

    /**
     * Uses the globally selected "current" provider rather than this location's own, and shows
     * "Default" when none is selected. A station on the location overrides both.
     */
    public CharSequence getCurrentDisplayName() {
        String providerId = WeatherServices.getSelectedProviderId("current");
        CharSequence currentProviderName = LocaleStrings.translate("Default");
        if (providerId != null) {
            currentProviderName = WeatherServices.getProviderName(providerId);
        }
        return this.location != null && this.location.getStation() != null ? describeStation(this.location.getStation()) : currentProviderName;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public LocationInfo getSavedLocation() {
        return this.savedLocation;
    }

    public String getProviderId(String forWhat) {
        return getLocation().getProviderIdFor(forWhat);
    }

    /**
     * Example: no station, a current provider named "X" and no forecast id give "X / Default". If
     * neither id is set and there is no station, the result is just "Default". The toString at the
     * end drops any bold span.
     */
    public CharSequence getSummary() {
        LocationInfo location = getLocation();
        SpannableStringBuilder result = new SpannableStringBuilder();
        String currentProviderId = location.getProviderIdFor("current");
        String forecastProviderId = location.getProviderIdFor("forecast");
        if (currentProviderId != null || forecastProviderId != null || (location.getStation() != null)) {
            result.append(getCurrentProviderTitle());
            result.append(" / ");
            result.append(providerNameOrDefault(forecastProviderId));
        }
        else {
            result.append(LocaleStrings.translate("Default"));
        }
        return result.toString();
    }

    public LatLng2 getCoordinates() {
        double latitude;
        double longitude;
        // Only "#home" with an enabled manager takes coordinates from the IP location source.
        // Every other case uses the location's earth position.
        if (this.locationInfo.isEnabled() && CommonUtils.safeEquals(this.locationId, "#home")) {
            GeoLocationInfo info = this.locationInfo.getIpLocationSource();
            latitude = info.getLatitude();
            longitude = info.getLongitude();
        }
        else {
            latitude = location.getEarthPosition().getLatitude();
            longitude = location.getEarthPosition().getLongitude();
        }
        return new LatLng2(latitude, longitude);
    }

    /**
     * Requires a non-null station, and both callers check this first. Example: name "Central" with
     * display id "ABC" gives "Weather station: ABC Central" with "ABC" bold. The span moves along
     * when the prefix is inserted at 0. An id equal to the name is shown only once.
     */
    public CharSequence getStationTitle() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        LocationInfo location = getLocation();
        Station station = location.getStation();
        result.append(station.getName());
        String id = station.getDisplayId();
        if (id != null && !CommonUtils.safeEquals(id, station.getName())) {
            result.insert(0, id + " ");
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.insert(0, LocaleStrings.translate("Weather station") + ": ");
        return result;
    }

    public void loadLocation() {
        setLocationId(this.locationInfo.getSelectedId());
    }

    /**
     * Both location objects come from the resolved id, while locationId keeps the raw value for
     * later manager lookups.
     */
    public void setLocationId(String id) {
        this.locationId = id;
        this.currentProviderId = this.locationInfo.resolveId(id);
        this.savedLocation = LocationInfoCollection.requireInfo(this.locationInfo.resolveId(id));
        this.location = LocationInfoCollection.requireInfo(this.currentProviderId);
    }

    /**
     * Builds the same text as getStationTitle, but returns a plain String, so the bold span is
     * dropped.
     */
    private CharSequence describeStation(Station station) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String name = station.getName();
        builder.append(name);
        String id = station.getDisplayId();
        if (id != null && !CommonUtils.safeEquals(name, id)) {
            builder.insert(0, id + " ");
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.insert(0, LocaleStrings.translate("Weather station") + ": ");
        return builder.toString();
    }

    /**
     * The sun's altitude below 0 counts as night. The shared calculator is re-timed on each call.
     */
    public boolean isNight(long moment, LocationInfo location) {
        AstroCalculator calculator = getSunCalculator();
        calculator.setTime(moment);
        return calculator.compute(location.getEarthPosition()).sunPosition.altitude < 0.0;
    }

    /**
     * clearStation drops any station so that the provider choice takes effect. Without isEndless,
     * the change stays on the location until apply().
     */
    public void selectCurrentProvider(String providerId, boolean clearStation, boolean isEndless) {
        DebugLog.logFormattedTagged("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, isEndless);
        LocationInfo info = getLocation();
        info.setProviderId("current", providerId);
        if (clearStation) {
            info.setStation(null);
        }
        if (isEndless) {
            info.dispatchChange();
        }
        if (isEndless) {
            this.locationInfo.notifyUpdated();
            this.locationInfo.flushPendingEvent();
        }
    }

    public void selectForecastProvider(String providerId, boolean isEndless) {
        DebugLog.logFormattedTagged("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, isEndless);
        // An empty id is reported and turned into null, which the titles show as "Default".
        if ("".equals(providerId)) {
            DebugLog.reportIllegalState("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string", "stack...\n" + Log2.getStackTrace());
            providerId = null;
        }
        LocationInfo info = getLocation();
        info.setProviderId("forecast", providerId);
        if (isEndless) {
            info.dispatchChange();
        }
        if (isEndless) {
            this.locationInfo.notifyUpdated();
            this.locationInfo.flushPendingEvent();
        }
    }

    /**
     * Changes the app-wide choice for forWhat, not this location's, and needs no publish step.
     */
    public void selectGlobalProvider(String selectedProviderId, String forWhat) {
        DebugLog.logFormattedTagged("WeatherSettingsController", "onGlobalProviderSelected: %s, requestId=%s", selectedProviderId, forWhat);
        WeatherServices.setSelectedProviderId(forWhat, selectedProviderId);
    }

    /**
     * Sets the "current" provider together with the station, because the station titles replace
     * the provider name wherever a station exists.
     */
    public void selectStation(String providerId, Station station, boolean isEndless) {
        DebugLog.logFormattedTagged("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", providerId, station, isEndless);
        this.location.setProviderId("current", providerId);
        this.location.setStation(station);
        // Like the other selects, this one dispatches the location change and then notifies and
        // flushes the manager.
        if (isEndless) {
            this.location.dispatchChange();
            this.locationInfo.notifyUpdated();
            this.locationInfo.flushPendingEvent();
        }
    }

    /**
     * Created on first use and then reused by every isNight call.
     */
    public AstroCalculator getSunCalculator() {
        if (this.sunCalculator == null) {
            this.sunCalculator = new AstroCalculator();
        }
        return this.sunCalculator;
    }

    /**
     * Clearing "current" also drops the station, because the titles prefer a station over the
     * provider. Nothing is published here, so apply() must follow.
     */
    public void clearProvider(String providerNameId) {
        getLocation().setProviderId(providerNameId, null);
        if ("current".equals(providerNameId)) {
            getLocation().setStation(null);
        }
    }

    /**
     * A null id maps to the translated "Default". Otherwise the service's name is returned, which
     * getCurrentProviderTitle still checks for null.
     */
    private String providerNameOrDefault(String providerId) {
        if (providerId == null) {
            return LocaleStrings.translate("Default");
        }
        return WeatherServices.getProviderName(providerId);
    }

}
