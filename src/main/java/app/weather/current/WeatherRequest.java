package app.weather.current;

import java.util.Map;

import app.core.weather.model.current.UserWeather;
import app.weather.current.items.Sky2;
import rs.lib.mp.time.Clock;
import rs.lib.mp.x.Event;

/**
 * What to load from the weather server: the current weather, the forecast or the nowcasting
 * ("requestId") of a server location id, from a provider (null for the server's choice) and, for
 * current weather, a station. The flags tell the load task how to treat the local cache.
 */
public final class WeatherRequest {
    private final String locationId;
    private final String requestId;
    private String providerId;
    private String stationId;
    private String explicitProviderId;
    private String clientItem;
    private String label;
    private long downloadDelay;
    private boolean ignoreLocalCache;
    private boolean onlyCachedData;
    private boolean weakReference;
    private boolean downloadRequested;
    private boolean canForceUpdateSoon;
    private boolean vanilla;
    private boolean useCache;
    private boolean resetTimeout;
    private boolean skipIfRecent;
    private boolean backgroundAllowed = true;
    private Map<String, String> extras;
    /**
     * Set by callers that write the field itself; it forces a load as setForceUpdate() does.
     */
    public boolean forceUpdate;
    /**
     * As the user's weather report (WeatherServices.currentReport): the weather item picked ("clear",
     * "partlyCloudy", "overcast", "rain", "thunderstorm", "snow"), null when none; how long the
     * report is kept, and when it was sent (0 before).
     */
    public String weatherItemId;
    private long intervalMillis;
    private long sentTime;

    public WeatherRequest(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
    }

    /**
     * The user's report of the current weather where they are.
     */
    public WeatherRequest() {
        this(null, "current", null);
    }

    public void setWeatherId(String id) {
        weatherItemId = id;
    }

    public void setIntervalMillis(long value) {
        intervalMillis = value;
    }

    /**
     * A report is in force from when it was sent for its interval.
     */
    public boolean isValid() {
        return weatherItemId != null && sentTime != 0 && Clock.now() < sentTime + intervalMillis;
    }

    public void copyFrom(WeatherRequest other) {
        weatherItemId = other.weatherItemId;
        intervalMillis = other.intervalMillis;
        sentTime = other.sentTime;
    }

    /**
     * Puts the reported weather in force as the app's user weather (shown over the provider's live
     * weather) and tells the listeners; the upload to the server is ReportWeatherWorker's.
     */
    public void send() {
        sentTime = Clock.now();
        UserWeather user = WeatherServices.userWeather;
        user.clear();
        Sky2 sky = user.weather.sky;
        boolean wet = "rain".equals(weatherItemId) || "snow".equals(weatherItemId) || "thunderstorm".equals(weatherItemId);
        sky.state.setValue(wet ? "overcast" : weatherItemId);
        sky.precipitation.mode = wet ? ("snow".equals(weatherItemId) ? "snow" : "rain") : "no";
        sky.thunder.setValue("thunderstorm".equals(weatherItemId));
        user.weather.hasWeather = true;
        user.timestamp = sentTime;
        WeatherServices.onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * Withdraws the report and the user weather it put in force.
     */
    public void clear() {
        weatherItemId = null;
        intervalMillis = 0;
        sentTime = 0;
        WeatherServices.userWeather.clear();
        WeatherServices.onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    public String getLocationId() {
        return locationId;
    }

    public String getType() {
        return requestId;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * The location, request and provider together: a load task for one key serves every request of
     * that key.
     */
    public String getTaskKey() {
        return requestId + "/" + providerId;
    }

    public String getExplicitProviderId() {
        return explicitProviderId;
    }

    public void setExplicitProviderId(String explicitProviderId) {
        this.explicitProviderId = explicitProviderId;
        if (explicitProviderId != null) {
            providerId = explicitProviderId;
        }
    }

    /**
     * Who asked for the weather (a location view, a widget, a worker), for the server's statistics.
     */
    public String getClientItem() {
        return clientItem;
    }

    public void setClientItem(String clientItem) {
        this.clientItem = clientItem;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Milliseconds after its download during which a record that is no longer valid is still used.
     */
    public long getDownloadDelay() {
        return downloadDelay;
    }

    public void setDownloadDelay(long downloadDelay) {
        this.downloadDelay = downloadDelay;
    }

    /**
     * Load from the server even when the cached record is valid: asked for as such, or the updater's download
     * (setDownloadRequested: a record due, of another provider, or downloaded later than now).
     */
    public boolean isIgnoreLocalCache() {
        return ignoreLocalCache || forceUpdate || resetTimeout || downloadRequested;
    }

    public void setIgnoreLocalCache(boolean value) {
        ignoreLocalCache = value;
    }

    public boolean isOnlyCachedData() {
        return onlyCachedData;
    }

    public void setOnlyCachedData(boolean value) {
        onlyCachedData = value;
    }

    public boolean isWeakReference() {
        return weakReference;
    }

    public void setWeakReference(boolean value) {
        weakReference = value;
    }

    public void setDownloadRequested(boolean value) {
        downloadRequested = value;
    }

    public boolean getCanForceUpdateSoon() {
        return canForceUpdateSoon;
    }

    public void setCanForceUpdateSoon(boolean value) {
        canForceUpdateSoon = value;
    }

    public boolean isVanilla() {
        return vanilla;
    }

    public void setVanilla(boolean value) {
        vanilla = value;
    }

    public boolean getUseCache() {
        return useCache;
    }

    public void setUseCache(boolean value) {
        useCache = value;
    }

    /**
     * Set by the current weather's loads (CurrentWeatherCache.loadWeatherOrStart) for a load that the cache's timeout doesn't
     * hold back: the user's refresh and the widget's; read as isIgnoreLocalCache.
     */
    public boolean getResetTimeout() {
        return resetTimeout;
    }

    public void setResetTimeout(boolean value) {
        resetTimeout = value;
    }

    /**
     * Finish without loading when the cached record was downloaded less than 5 seconds ago.
     */
    public boolean getSkipIfRecent() {
        return skipIfRecent;
    }

    public void setSkipIfRecent(boolean value) {
        skipIfRecent = value;
    }

    public boolean getBackgroundAllowed() {
        return backgroundAllowed;
    }

    public void setBackgroundAllowed(boolean value) {
        backgroundAllowed = value;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId
            + ", stationId=" + stationId + ", clientItem=" + clientItem + ", ignoreLocalCache=" + ignoreLocalCache;
    }
}
