package app.weather.current;

import rs.lib.mp.time.Clock;

/**
 * The forecast weather of one interval of time, start inclusive, end exclusive, in GMT ms. The
 * intervals of a forecast are chained through next.
 */
public final class ForecastInterval {
    private long start;
    private long end;
    private final CurrentWeather weather = new CurrentWeather();
    public ForecastInterval next;
    /**
     * The record kind the interval comes from, "forecast" or "nowcasting".
     */
    public String requestId;
    public String providerId;
    /**
     * When the forecast was made, GMT ms; 0 when unknown.
     */
    public long updateTime;

    public ForecastInterval() {
    }

    /**
     * A copy of the interval, its weather included; next is not copied.
     */
    public ForecastInterval(ForecastInterval other) {
        start = other.start;
        end = other.end;
        weather.copyFrom(other.weather);
        weather.sourceId = other.weather.sourceId;
        weather.link = other.weather.link;
        requestId = other.requestId;
        providerId = other.providerId;
        updateTime = other.updateTime;
    }

    public long getStart() {
        return start;
    }

    public void setStartTime(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEndTime(long end) {
        this.end = end;
    }

    public CurrentWeather getWeather() {
        return weather;
    }

    public boolean contains(long time) {
        return time >= start && time < end;
    }

    public String toText() {
        return Clock.formatDateTime(start) + " - " + Clock.formatDateTime(end) + "\n" + weather;
    }

    @Override
    public String toString() {
        return "[ForecastInterval] " + Clock.formatDateTime(start) + " - " + Clock.formatDateTime(end);
    }
}
