/*
 * Tracks the local calendar day of the model's moment and lazily derives per-day data from the
 * selected location: season id, temperature range, sun and moon rise/set calculators, moon growth
 * and weekday. Enabling it creates a day-change watcher and subscribes to location changes, and
 * both events call invalidate(). invalidate() marks the day stale, resets the moment's day cache
 * and sets the day delta flag. A later apply() runs validate(), which clears every cached value,
 * takes the new day start and dispatches onChange only when the calendar day differs. The getters
 * then rebuild their values on demand from the cleared fields.
 */
package yo.lib.model.location.moment;

import java.util.List;

import app.weather.current.ForecastInterval;
import app.weather.common.NumericValue;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.astro.SunMoonInfo;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.DayChangeWatcher;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimedValue;
import rs.lib.mp.util.UrlProcessor;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.season.SeasonMap;
import yo.lib.mp.model.location.season.SeasonPoint;
import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.TemperatureRange;

final public class MomentDay {

    public static final Companion Companion = new Companion();

    private boolean isDisposed;
    /**
     * Cached season id, reset in {@link #validate()}.
     */
    private String _seasonId;
    /**
     * Local day start of the moment: first set when the watcher is created in setEnabled(true),
     * refreshed by validate(), and reset to 0 by dispose().
     */
    private long date;
    private int weekDay;
    private boolean _isMoonGrowing;
    private RiseSetCalculator _sunRiseSetTime;
    private static final String DEFAULT_SEASON_ID = "summer";
    private String debugSeasonId;
    private RiseSetCalculator _moonRiseSetTime;
    private TemperatureRange _temperatureRange;
    /**
     * Separate from _temperatureRange so that a computed null range is cached too and not searched
     * again before the next validate().
     */
    private boolean isTemperatureRangeValid;
    private DayChangeWatcher dateChangeMonitor;
    private RiseSetCalculator _sunHumanDarkTime;
    private final MomentModel momentModel;
    /**
     * False from construction, so invalidate() does nothing until apply() has run once.
     */
    private boolean isValid;
    /**
     * NaN means the phase is not computed yet; validate() resets it and isMoonGrowing() recomputes
     * when it sees NaN.
     */
    private double moonPhase;
    private boolean isEnabled;
    /**
     * Dispatched with a null event, only from validate() and only when the calendar day has
     * changed.
     */
    public Signal<Event> onChange = new Signal<>(false, 1, null);

    public MomentDay(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public final void invalidate() {
        // Repeated invalidations before the next apply() are ignored, so the day cache reset and
        // the delta flag happen once per cycle.
        if (!this.isValid) {
            return;
        }
        this.isValid = false;
        this.momentModel.getMoment().resetDayCache();
        this.momentModel.requestDelta().day = true;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final void setEnabled(boolean enable) {
        if (this.isEnabled == enable) {
            return;
        }
        this.isEnabled = enable;
        // The watcher is built on the first transition to enabled and kept afterwards; disabling
        // only detaches the listeners from it.
        DayChangeWatcher dateChangeMonitor = this.dateChangeMonitor;
        if (dateChangeMonitor == null) {
            dateChangeMonitor = new DayChangeWatcher(getMoment());
            this.date = getMoment().getLocalDayStart();
            this.dateChangeMonitor = dateChangeMonitor;
        }

        if (!enable) {
            getLocation().changeEvent.removeListener(this.onLocationChange);
            dateChangeMonitor.onDayChange.removeListener(this.onDateChange);
            return;
        }
        getLocation().changeEvent.addListener(this.onLocationChange);
        dateChangeMonitor.onDayChange.addListener(this.onDateChange);
    }

    private final void validate() {
        boolean changed = false;
        // All derived caches are cleared before the location check, so they are emptied even when
        // no location is selected.
        this.isTemperatureRangeValid = false;
        this._seasonId = null;
        this._sunRiseSetTime = null;
        this._sunHumanDarkTime = null;
        this._moonRiseSetTime = null;
        this.moonPhase = Float.NaN;
        LocationInfo locationInfo = getLocation().getSelectedInfo();
        // With no selected location the stored date and weekday keep their old values and onChange
        // is not dispatched, yet apply() still marks the day valid.
        if (locationInfo == null) {
            return;
        }
        long newDate = getMoment().getLocalDayStart();
        // Compares only calendar days, so a new start value inside the same day neither updates
        // date nor fires onChange.
        if (Clock.compareDays(this.date, newDate) != 0) {
            this.date = newDate;
            changed = true;
        }

        // A zero day start is reported to Crashlytics with the moment's text and leaves weekDay at
        // its previous value.
        if (newDate == 0) {
            Crashlytics.Companion.setString("moment", getMoment().toString() + "");
            Crashlytics.Companion crashlytics = Crashlytics.Companion;
            crashlytics.recordException(new IllegalStateException("date is NaN"));
        } else {
            this.weekDay = Clock.getDayOfWeek(newDate);
        }

        if (!changed) {
            return;
        }
        this.onChange.dispatch(null);
    }

    private final Moment getMoment() {
        return this.momentModel.getMoment();
    }

    public final long getDate() {
        return this.date;
    }

    public final int getWeekDay() {
        return this.weekDay;
    }

    public final String getSeasonId() {
        // The debug override wins over everything and is never cached in _seasonId.
        String debugId = this.debugSeasonId;
        if (debugId != null) {
            return debugId;
        }
        String seasonId = this._seasonId;
        if (seasonId == null) {
            // An unset date throws after recording the enabled and disposed flags; after dispose()
            // has set the date to 0 this path can be reached.
            if (Clock.isUnset(this.date)) {
                Crashlytics.Companion.setBool("isEnabled", this.isEnabled);
                Crashlytics.Companion.setBool("isDisposed", this.isDisposed);
                throw new IllegalStateException("date is NaN");
            }

            seasonId = findSeasonId(this.date);
            this._seasonId = seasonId;
        }
        return seasonId;
    }

    private final String findSeasonId(long date) {
        LocationSelector select = this.momentModel.location;
        // The range is computed and cached before the location check, so it is filled even on the
        // default-season return.
        TemperatureRange temperatureRange = getTemperatureRange();
        LocationInfo locationInfo = select.getSelectedInfo();
        if (locationInfo == null) {
            return DEFAULT_SEASON_ID;
        }

        // A non-null display name from the selector is returned directly as the season id,
        // skipping every weather rule below.
        String seasonIdOverride = select.getDisplayName();
        if (seasonIdOverride != null) {
            return seasonIdOverride;
        }

        SeasonMap seasonMap = locationInfo.getRegion();
        if (seasonMap == null) {
            throw new IllegalStateException("Required value was null.");
        }

        List<SeasonPoint> seq = seasonMap.getSeasons();
        if (seq.size() == 0) {
            Log2.logException(new RuntimeException("seq.size()=0, seasonMap=" + seasonMap));
            return "summer";
        }

        int seasonIndex = seasonMap.getSeasonIndex(date);
        SeasonPoint season = seq.get(seasonIndex);
        String seasonId = season.getSeasonId();
        float snowLevelCm = findDateSnowLevel(date);
        // Today's snow level overrides the calendar season. For other days the level is NaN, and
        // NaN > 0 is false.
        if (snowLevelCm > 0) {
            return "winter";
        }

        // A winter season without snow and with warm weather turns into the next season
        winterCheck:
        if ("winter".equals(seasonId)) {
            // A snow level of exactly 0 goes straight to the season lookup. NaN or a nonzero level
            // falls back to the temperature rules unless the forecast maximum is at least 5.
            if (snowLevelCm != 0.0f) {
                if (temperatureRange == null) {
                    break winterCheck;
                }
                TimedValue max = temperatureRange.max;
                if (max == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                if (!(max.value >= 5)) {
                    break winterCheck;
                }
            }
            SeasonPoint naked = seasonMap.getSeasonForTime(seasonIndex, date);
            if (naked == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // If the looked-up season is also winter the result is "naked"; for example, a winter
            // day with 0 cm of snow whose looked-up season is winter yields "naked".
            return "winter".equals(naked.getSeasonId()) ? "naked" : naked.getSeasonId();
        }

        if (temperatureRange != null) {
            TimedValue max = temperatureRange.max;
            if (max == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Winter applies at once when max <= -5. When -5 < max <= -2, or when max > -2 but min
            // < -5, the forecast is checked for snow. For example, max 0 and min -6 goes to
            // findSkySnow(), while max 0 and min -4 keeps the calendar season.
            float coldLimit = -5;
            if (!(max.value <= coldLimit)) {
                if (!(max.value <= -2)) {
                    TimedValue min = temperatureRange.min;
                    if (min == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    if (!(min.value < coldLimit)) {
                        return seasonId;
                    }
                }
                if (!findSkySnow()) {
                    return seasonId;
                }
            }
            seasonId = "winter";
        }
        return seasonId;
    }

    private final TemperatureRange getTemperatureRange() {
        if (!this.isTemperatureRangeValid) {
            this.isTemperatureRangeValid = true;
            this._temperatureRange = findTemperatureRange(this.date);
        }
        return this._temperatureRange;
    }

    private final float findDateSnowLevel(long date) {
        LocationInfo locationInfo = getLocation().getSelectedInfo();
        if (locationInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The snow level is used only when the given date falls on the location's current local
        // day and the current weather record is complete; otherwise NaN is returned.
        long startOfToday = Clock.localNow(locationInfo.getTimeZoneOffset());
        CurrentWeatherCache currentWeatherCache = getLocation().observer.currentWeather;
        if (currentWeatherCache.isRecordComplete() && Clock.getDayStart(startOfToday) == Clock.getDayStart(date)) {
            return currentWeatherCache.weather.sky.precipitation.snowLevel.getValue();
        }
        return Float.NaN;
    }

    private final boolean findSkySnow() {
        LocationSelector locationSelector = getLocation();
        LocationInfo locationInfo = locationSelector.getSelectedInfo();
        if (locationInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float timeZoneOffset = locationInfo.getTimeZoneOffset();
        ForecastWeather dayForecast = locationSelector.observer.forecastWeather;
        long todayGmt = Clock.localNow(timeZoneOffset);
        // For today, snow in the current weather counts before the forecast is consulted.
        if (Clock.compareDays(todayGmt, this.date) == 0) {
            CurrentWeatherCache currentWeatherCache = locationSelector.observer.currentWeather;
            if (currentWeatherCache.isRecordComplete() && currentWeatherCache.weather.sky.precipitation.isSnow()) {
                return true;
            }
        }
        long gmtStart = Clock.localToGmt(this.date, timeZoneOffset);
        // The window covers the 24 hours starting at local midnight converted to GMT; both ends
        // must fall inside the forecast.
        long gmtEnd = 86400000L + gmtStart;
        int start = dayForecast.findIntervalIndex(gmtStart);
        int end = dayForecast.findIntervalIndex(gmtEnd);
        if (start != -1 && end != -1) {
            List<ForecastInterval> intervals = dayForecast.getForecastIntervalsValue();
            int intervalIndex = start;
            // Scans from the interval holding the start up to, but not including, the interval
            // holding the end.
            while (intervalIndex < end) {
                if (intervals.get(intervalIndex).getWeather().sky.precipitation.isSnow()) {
                    return true;
                }
                intervalIndex++;
            }
        }
        return false;
    }

    /**
     * Finds temperature range (min max) for the given day from the forecast and the current weather.
     */
    private final TemperatureRange findTemperatureRange(long date) {
        TemperatureRange range;
        // A zero date is rejected before any lookup.
        if (date == 0L) {
            throw new IllegalStateException("date is NaN");
        }
        LocationInfo info = getLocation().getSelectedInfo();
        if (info == null) {
            Log2.logSevere("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + getLocation().getResolvedId());
            return null;
        }
        float timeZoneOffset = info.getTimeZoneOffset();
        range = null;
        long gmtNow = Clock.now();
        ForecastWeather dayForecast = getLocation().observer.forecastWeather;
        List<ForecastInterval> intervals = dayForecast.getForecastIntervalsValue();
        long todayGmt = Clock.localNow(timeZoneOffset);

        long start;
        // For today the range starts at the interval after the one holding now. If now is not
        // found, findIntervalIndex returns -1 and the first interval is used.
        if (Clock.compareDays(todayGmt, date) == 0 && !intervals.isEmpty()) {
            int sinceIndex = dayForecast.findIntervalIndex(gmtNow);

            int nextIndex = sinceIndex + 1;
            if (nextIndex >= intervals.size()) {
                Log2.logSevere("indexStart is out of bounds, indexStart=" + nextIndex + ", forecastIntervals.size()=" + intervals.size() + ", gmtNow=" + gmtNow);
                return null;
            }
            start = intervals.get(nextIndex).getStart();
        } else {
            // For other days the range starts at local midnight of the date converted to GMT.
            start = Clock.localToGmt(Clock.atHour(date, 0), timeZoneOffset);
        }

        long forecastGmtEnd = start + ((long) (Clock.HOUR_MS * timeZoneOffset));
        // The forecast is queried only when the start shifted by the time zone offset in hours
        // stays within one day after date.
        boolean datesOk = forecastGmtEnd <= Clock.DAY_MS + date;
        if (datesOk) {
            // The end point is hour 23.983334 of the local day, just under 24; the returned times
            // are then shifted to local time.
            range = findForecastTemperatureRangeGmtForGmtRange(start, Clock.localToGmt(Clock.atHour(date, 23.983334f), timeZoneOffset));
            if (range != null) {
                range.toLocalTime(timeZoneOffset);
            }
        }
        CurrentWeatherCache currentWeatherCache = getLocation().observer.currentWeather;
        if (!currentWeatherCache.isRecordComplete()) {
            return range;
        }
        long currentWeatherGmt = currentWeatherCache.weather.updateTime.value;
        // A complete current weather record must carry a set update time.
        if (Clock.isUnset(currentWeatherGmt)) {
            throw new IllegalStateException("currentWeatherGmt is NaN");
        }

        long currentWeatherDayGmt = Clock.applyTimeZone(currentWeatherGmt, timeZoneOffset);
        // The current temperature is merged only when its update time, shifted to local time,
        // falls on the requested day.
        if (Clock.compareDays(currentWeatherDayGmt, date) != 0) {
            return range;
        }
        float t = currentWeatherCache.weather.temperature.getValue();
        if (range == null) {
            // With no forecast range, min and max share one TimedValue holding the current
            // temperature.
            TimedValue min = new TimedValue(currentWeatherDayGmt, t);
            range = new TemperatureRange(min, min);
        } else {
            range.add(currentWeatherDayGmt, t);
        }

        return range;
    }

    private final LocationSelector getLocation() {
        return this.momentModel.location;
    }

    private final float findForecastTemperatureAt(long forecastGmt, ForecastInterval intervalBefore) {
        if (intervalBefore == null) {
            return Float.NaN;
        }
        ForecastInterval intervalAfter = intervalBefore.next;
        if (intervalAfter != null) {

            long gmtStart = intervalBefore.getStart();
            long gmtEnd = intervalAfter.getStart();
            // Fraction of the way between the two interval starts. For example, with 10° at 12:00,
            // 16° at 15:00 and a query at 13:00, between is 1/3 and the result is 12°.
            float between = (float) (forecastGmt - gmtStart) / (gmtEnd - gmtStart);
            // Out-of-range fractions are clamped to 0 or 1 and reported to Crashlytics instead of
            // extrapolating.
            if (between < 0) {
                between = 0.0f;
                Crashlytics.Companion.recordException(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
            } else if (between > 1) {
                between = 1.0f;
                Crashlytics.Companion.recordException(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
            }

            return interpolateNumber(intervalBefore.getWeather().temperature, intervalAfter.getWeather().temperature, between);
        }

        // The last interval has no successor, so its own temperature is used unchanged.
        return intervalBefore.getWeather().temperature.getValue();
    }

    /**
     * Linear interpolation between two values, NaN if any of them is NaN.
     */
    private final float interpolateNumber(NumericValue min, NumericValue max, float between) {
        float v1 = min.getValue();
        float v2 = max.getValue();
        if (Float.isNaN(v1) || Float.isNaN(v2)) {
            return Float.NaN;
        }
        return v1 + between * (v2 - v1);
    }

    public final RiseSetCalculator getSunHumanDarkTime() {
        LocationInfo info = getLocation().getSelectedInfo();
        if (info == null) {
            return null;
        }

        // Built once per validated day from the local day start converted to GMT; validate()
        // clears it, and so do the sun rise/set and moon calculators.
        if (this._sunHumanDarkTime == null) {
            float timeZoneOffset = info.getTimeZoneOffset();
            long time = Clock.localToGmt(this.date, timeZoneOffset);
            this._sunHumanDarkTime = new RiseSetCalculator(info.getEarthPosition(), time, info.getTimeZoneOffset(), "humanDark");
        }
        return this._sunHumanDarkTime;
    }

    public final RiseSetCalculator getSunRiseSetTime() {
        LocationInfo info = getLocation().getSelectedInfo();
        if (info == null) {
            return null;
        }

        if (this._sunRiseSetTime == null) {
            float timeZoneOffset = info.getTimeZoneOffset();
            long time = Clock.localToGmt(this.date, timeZoneOffset);
            this._sunRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), time, info.getTimeZoneOffset(), "sunRiseSet");
        }
        return this._sunRiseSetTime;
    }

    private final RiseSetCalculator getMoonRiseSetTime() {
        LocationInfo info = getLocation().getSelectedInfo();
        if (info == null) {
            return null;
        }

        // Like the sun calculators, this converts the local date to GMT.
        if (this._moonRiseSetTime == null) {
            long time = Clock.localToGmt(this.date, info.getTimeZoneOffset());
            this._moonRiseSetTime = new RiseSetCalculator(info.getEarthPosition(), time, info.getTimeZoneOffset(), "moonRiseSet");
        }
        return this._moonRiseSetTime;
    }

    public final boolean isMoonGrowing() {
        // A missing location leaves moonPhase NaN, so the next call tries again.
        if (Double.isNaN(this.moonPhase)) {
            updateMoonPhase();
        }
        return this._isMoonGrowing;
    }

    private final void updateMoonPhase() {

        LocationInfo info = getLocation().getSelectedInfo();
        if (info == null) {
            return;
        }
        float timeZoneOffset = info.getTimeZoneOffset();
        long dayUtc = Clock.getDayStart(this.date);
        long gmtForAstroCalculation = Clock.localToGmt(dayUtc, timeZoneOffset);
        // The astro calculator comes from the location selector and its time is overwritten here
        // before computing.
        AstroCalculator astro = getLocation().getSunMoonStateComputer();
        astro.setTime(gmtForAstroCalculation);

        SunMoonInfo sunMoonInfo = astro.compute(info.getEarthPosition());
        this.moonPhase = sunMoonInfo.phase;
        // The growing flag is taken from the visible field of the computed sun/moon info.
        this._isMoonGrowing = sunMoonInfo.visible;
    }

    public final boolean isNotableDate(int kind) {
        LocationInfo info = this.momentModel.location.getSelectedInfo();
        if (info != null) {
            // Checks the stored date, not the live moment, so the answer follows the last apply().
            return info.isSpecialDay(this.date, kind);
        }
        throw new IllegalStateException("Required value was null.");
    }

    private final EventListener<Event> onLocationChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Location changes only mark the day stale; recomputation waits for apply().
            invalidate();
        }
    };
    private final EventListener<Event> onDateChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event data) {
            invalidate();
        }
    };

    public final void apply() {
        // validate() runs at most once between invalidations, and isValid is set after it even
        // when it returned early.
        if (this.isValid) {
            return;
        }
        validate();
        this.isValid = true;
    }

    public final void setDebugSeasonId(String debugSeasonId) {
        // Compares by reference, so an equal but distinct string still invalidates.
        if (this.debugSeasonId == debugSeasonId) {
            return;
        }
        this.debugSeasonId = debugSeasonId;
        invalidate();
    }

    @Override
    public String toString() {
        // Calls the lazy getters, so printing fills the caches, and getSeasonId() can throw when
        // the date is unset.
        StringBuilder text = new StringBuilder();
        text.append("temperature range");
        text.append("  ");
        text.append(getTemperatureRange());
        text.append("\nseasonId=");
        text.append(getSeasonId());
        if (getSunRiseSetTime() != null) {
            text.append("\nSun...\n");
            text.append(UrlProcessor.Companion.format(getSunRiseSetTime() + ""));
        }
        if (getMoonRiseSetTime() != null) {
            text.append("\nMoon...\n");
            RiseSetCalculator moonRiseSetTime = getMoonRiseSetTime();
            text.append(UrlProcessor.Companion.format(moonRiseSetTime + ""));
        }
        return text.toString();
    }

    public final boolean isWeekend() {
        int dayOfWeek = this.weekDay;
        // Weekday values 0 and 6 count as the weekend; the value is the one cached by the last
        // validate().
        return dayOfWeek == 0 || dayOfWeek == 6;
    }

    public final void dispose() {
        // Unsubscribes before disposing the watcher; the watcher reference is kept, and date
        // becomes 0.
        this.isDisposed = true;
        setEnabled(false);
        DayChangeWatcher dateChangeMonitor = this.dateChangeMonitor;
        if (dateChangeMonitor != null) {
            dateChangeMonitor.dispose();
        }
        this.date = 0L;
    }

    /**
     * Finds the min and max forecast temperature for the given gmt range.
     * @param start range start gmt
     * @param forecastGmtEnd range end gmt
     */
    public final TemperatureRange findForecastTemperatureRangeGmtForGmtRange(long start, long forecastGmtEnd) {
        TemperatureRange body = new TemperatureRange(null, null);

        ForecastWeather dayForecast = getLocation().observer.forecastWeather;

        List<ForecastInterval> intervals = dayForecast.getForecastIntervalsValue();
        int startIndex = dayForecast.findIntervalIndex(start);
        int endIndex = dayForecast.findIntervalIndex(forecastGmtEnd);

        // Returns null only when neither end of the range falls inside any forecast interval.
        if (startIndex == -1 && endIndex == -1) {
            return null;
        }

        int indexStart = 0;

        // When the start is inside an interval, an interpolated value at the start is added and
        // the loop begins at the next interval. If that interval is the last one, only this single
        // point is returned.
        if (startIndex != -1) {
            indexStart = startIndex + 1;
            float temp = findForecastTemperatureAt(start, intervals.get(startIndex));
            body.add(start, temp);
            if (indexStart == intervals.size()) {
                return body;
            }
        }

        int indexEnd = endIndex;
        // An end past the forecast extends the loop to the last interval. Otherwise an
        // interpolated value at the end is added and the loop runs through endIndex inclusive. For
        // example, with intervals at 0, 3, 6 and 9 h, a start at 1 h and an end at 7 h, the values
        // added are at 1 h, 7 h, 3 h and 6 h.
        if (indexEnd == -1) {
            indexEnd = intervals.size() - 1;
        } else {
            float temp = findForecastTemperatureAt(forecastGmtEnd, intervals.get(endIndex));
            body.add(forecastGmtEnd, temp);
        }
        for (int index = indexStart; index <= indexEnd; index++) {
            ForecastInterval forecastInterval = intervals.get(index);
            float temp = forecastInterval.getWeather().temperature.getValue();
            body.add(forecastInterval.getStart(), temp);
        }

        // Null is returned when no added temperature set min and max.
        if (body.min == null || body.max == null) {
            Log2.logSevere("range.min or range.max is null, range=" + body);
            return null;
        }
        return body;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
