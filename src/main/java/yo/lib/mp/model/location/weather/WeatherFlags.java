package yo.lib.mp.model.location.weather;

/**
 * What changed in a location's weather: the current weather, the forecast, or all of it.
 */
public final class WeatherFlags {
    public boolean all;
    public boolean isCurrentUpdated;
    public boolean isForecastUpdated;

    @Override
    public String toString() {
        return "all=" + all + ", current=" + isCurrentUpdated + ", forecast=" + isForecastUpdated;
    }
}
