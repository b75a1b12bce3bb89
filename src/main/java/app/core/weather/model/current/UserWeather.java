package app.core.weather.model.current;

import app.weather.current.CurrentWeather;
import rs.lib.mp.time.Clock;

/**
 * Weather the user reported for the place where they are, shown over the provider's weather of the
 * live moment; timestamp is when it was reported, 0 when nothing was.
 */
public final class UserWeather {
    public final CurrentWeather weather = new CurrentWeather();
    public long timestamp;

    public boolean isEmpty() {
        return !weather.hasWeather;
    }

    public void clear() {
        weather.clear();
        timestamp = 0L;
    }

    public void assign(UserWeather other) {
        weather.copyFrom(other.weather);
        timestamp = other.timestamp;
    }

    @Override
    public String toString() {
        return "timestamp=" + (Clock.isUnset(timestamp) ? "none" : Clock.formatDateTime(timestamp)) + "\n" + weather;
    }
}
