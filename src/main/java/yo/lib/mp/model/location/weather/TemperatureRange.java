package yo.lib.mp.model.location.weather;

import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimedValue;

/**
 * The lowest and the highest temperature of a span of time, each with its time; null while no
 * temperature was added.
 */
public final class TemperatureRange {
    public TimedValue min;
    public TimedValue max;

    public TemperatureRange(TimedValue min, TimedValue max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Takes a temperature in: it becomes the minimum or the maximum when it lies beyond them. NaN
     * is skipped.
     */
    public void add(long time, float value) {
        if (Float.isNaN(value)) {
            return;
        }
        if (min == null || value < min.value) {
            min = new TimedValue(time, value);
        }
        if (max == null || value > max.value) {
            max = new TimedValue(time, value);
        }
    }

    /**
     * Moves the times from GMT to the local time of the given time zone (hours).
     */
    public void toLocalTime(float timeZone) {
        if (min != null) {
            min = new TimedValue(Clock.applyTimeZone(min.time, timeZone), min.value);
        }
        if (max != null) {
            max = new TimedValue(Clock.applyTimeZone(max.time, timeZone), max.value);
        }
    }

    @Override
    public String toString() {
        return "min=" + (min != null ? min.value : null) + ", max=" + (max != null ? max.value : null);
    }
}
