/*
 * Holds weather for four times of day as parallel arrays of entries and times, indexed 0 to 3 for
 * morning, day, evening and night, plus an error. Static helpers map a time to its slot and a
 * weather entry to an icon index.
 */
package yo.notification.rain;

import app.weather.current.CurrentWeather;
import lib.core.weather.model.entity.sky.Precipitation;

import rs.lib.mp.RsError;
import rs.lib.mp.time.Clock;

class ForecastSlots {
    public RsError error;
    public CurrentWeather[] entries = new CurrentWeather[4];

    public long[] times = new long[4];

    /**
     * Swaps in a fresh zero-filled array; the entries array is left untouched.
     */
    public void resetTimes() {
        times = new long[4];
    }

    public CurrentWeather getMorningEntry() {
        return entries[0];
    }

    public void setMorningEntry(CurrentWeather value) {
        entries[0] = value;
    }

    /**
     * The morning slot's entry is the weather observed now, at the location's local time like the
     * other slots.
     */
    public void updateMorningTime(long localNow) {
        times[0] = localNow;
    }

    public CurrentWeather getNightEntry() {
        return entries[3];
    }

    // 0 = morning, 1 = day, 2 = evening, 3 = night
    public static int getTimeOfDayIndex(long time) {
        // Hours 5-11 give 0, 12-16 give 1 and 17-21 give 2, and everything else falls to 3, so
        // hour 23 and hour 3 both map to night.
        int h = Clock.getHour(time);
        if (h >= 5 && h < 12) {
            return 0;
        }
        if (h >= 12 && h < 17) {
            return 1;
        }
        if (h >= 17 && h < 22) {
            return 2;
        }
        return 3;
    }

    public static int getIconIndex(CurrentWeather w) {
        Precipitation rain = w.sky.precipitation;
        // Stays -1 when there is no rain, snow or thunder; rain is tested before snow, and thunder
        // overrides either, so rain with thunder gives 3.
        int index = -1;
        if (rain.isRain()) {
            index = 1;
        }
        else if (rain.isSnow()) {
            index = 2;
        }

        // thunder takes precedence over precipitation
        if (w.sky.thunder.isActive()) {
            index = 3;
        }
        return index;
    }
}
