package weather.model.core.data.current;

import java.util.List;

import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;

/**
 * Picks the one forecast interval that stands for a span of time (a cell of the forecast time
 * bar): the first interval with precipitation or a thunderstorm, so that a shower within the span
 * is not hidden by the dry intervals around it; otherwise the first interval.
 */
public class ForecastIntervalPicker {

    public static ForecastInterval pick(List<ForecastInterval> intervals) {
        if (intervals.isEmpty()) return null;
        for (ForecastInterval interval : intervals) {
            CurrentWeather w = interval.getWeather();
            if (w.sky.precipitation.isActive() || w.sky.thunder.isActive()) return interval;
        }
        return intervals.get(0);
    }
}
