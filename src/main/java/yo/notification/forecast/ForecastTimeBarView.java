/*
 * Renders a horizontal strip of hourly forecast cells into a notification's RemoteViews. update
 * drives one pass: computeCells lays out cell hours from the moment's local hour, then each cell
 * is inflated from style.layoutId and filled with icon, time label, temperature, styling and click
 * intent, and finally icons are set and a purchase offer is toggled. The cells array,
 * currentIndex, nowIndex and startTime are shared state rewritten on every update and read by all
 * per-cell helpers, so computeCells must run and startTime must be set before any cell is built. A
 * cell's hour can move while its icon is chosen, which is why the icon step runs before the time
 * and temperature steps.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.List;

import app.core.DebugLog;
import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import weather.model.core.data.current.ForecastIntervalPicker;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.units.UnitSystems;

import yo.app.R;
import yo.host.nav.UnlockNavigator;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.LocationIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

public class ForecastTimeBarView {
    public static String TAG = "ForecastTimeBarView";

    private Context context;
    private Moment moment;
    private LocationSelector location;
    /**
     * Reused by isFreezing for every cell, so its time is set again before each query.
     */
    private AstroCalculator sampler;
    private int nowIndex = -1;
    private Date lastUpdate = new Date();
    private TimeCell[] cells;
    private LocationIntentFactory intentFactory;
    private WeatherIconPicker iconPicker;

    /**
     * Set by computeCells: 0 or more in live mode, -1 otherwise; cells before it are treated as
     * past.
     */
    private int currentIndex = -1;
    private int previousIndex = -1;
    private ForecastTimeBarStyle style;
    private long startTime;
    private boolean available = true;
    private boolean barVisible = true;

    /**
     * Holds the default icon resource id rather than a color; icon ids are built as offsets from
     * it.
     */
    private int baseColor;
    private boolean hasBackground;
    private boolean hasTimeBar;
    private boolean purchased;

    public ForecastTimeBarView(Context context, Moment moment, LocationSelector location, ForecastTimeBarStyle info, LocationIntentFactory intentFactory) {
        this.context = context;
        this.moment = moment;
        this.location = location;
        this.sampler = new AstroCalculator();
        this.intentFactory = intentFactory;
        this.iconPicker = new WeatherIconPicker();
        this.style = info;
    }

    /**
     * nowIndex is set only when the moment has no day part and is not live; otherwise it stays -1.
     */
    private void computeNowIndex() {
        nowIndex = -1;
        boolean hasLiveMoment = (moment.dayPart == null) && !moment.isLive();
        if (hasLiveMoment) {
            nowIndex = toCellIndex(Clock.getHoursOfDay(startTime));
        }
    }

    /**
     * Past cells and a hidden bar get no click action. The current cell sends moment 0, while
     * later cells send the day start plus the cell hour in milliseconds, e.g. hour 15 adds 15 *
     * 3,600,000 = 54,000,000.
     */
    private void setClickIntent(RemoteViews cellViews, int index) {
        if (index < currentIndex) {
            return;
        }
        if (!barVisible) {
            return;
        }
        long momentMillis = 0L;
        if (index > currentIndex) {
            long dayStart = Clock.getDayStart(startTime);
            float hour = cells[index].hour;
            // Hour 24 is pulled back by one minute to 23:59 so the moment stays within the same
            // day instead of landing on the next day's start.
            if (hour == 24) {
                hour -= 1.0f / 60;
            }
            momentMillis = dayStart + (long)(hour * 3.6E06F);
        }
        PendingIntent pendingIntent = intentFactory.createPendingIntent(index, false, location.getSelectedInfo(), momentMillis);
        cellViews.setOnClickPendingIntent(R.id.cell, pendingIntent);
    }

    /**
     * Inflates one cell layout and fills it. The icon step goes first because it can change
     * cells[index].hour, which the time label and the temperature lookup then read.
     */
    private void buildCell(RemoteViews root, TimeCell cell, int index) {
        RemoteViews cellViews = new RemoteViews(context.getPackageName(), style.layoutId);

        updateWeatherIcon(cellViews, index);
        updateTime(cellViews, index);
        updateTemperature(cellViews, index);

        if (hasBackground) {
            addBackground(cellViews, cell, index, currentIndex);
        }
        // The cell counts as now when its hour equals the exact hour of startTime, or when it is
        // the last cell at hour 24 and matches nowIndex; the flag is passed on only while nowIndex
        // is set.
        boolean isFirstHour = (Clock.getHoursOfDay(startTime) == cells[index].hour);
        boolean isEndOfDay = (cells[index].hour == 24) && (nowIndex == index);
        boolean isNow = isFirstHour || isEndOfDay;
        applyCellStyle(cellViews, R.id.cell, index, isNow && nowIndex != -1);

        if (style.highlightColor != null && !style.hasCustomStyle) {
            RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell_parent, style.highlightColor);
        }

        setClickIntent(cellViews, index);

        RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell, style.labelSize);
        // The views are kept on the cell so updateIcons can set the icon after every cell is
        // built.
        cells[index].cellViews = cellViews;
        root.addView(R.id.timeBar_row, cellViews);
    }

    private void addBackground(RemoteViews cellViews, TimeCell cell, int index, int nowIndex) {
        RemoteViews backgroundViews = createBackgroundViews(index, nowIndex);
        // Clearing the holder first makes a repeated call replace the background layers rather
        // than stack them.
        cellViews.removeAllViews(R.id.background_holder);
        cellViews.addView(R.id.background_holder, backgroundViews);
    }

    /**
     * In live mode the current cell uses the current weather reading and earlier cells stay NaN;
     * later cells, and every cell when not live, read the forecast temperature at the cell's UTC
     * time.
     */
    private void updateTemperature(RemoteViews cellViews, int index) {
        float temperature = Float.NaN;
        // live
        if (moment.isLive() && index == currentIndex) {
            CurrentWeather currentWeather = this.location.observer.currentTasks.weather;
            float currentTemp = currentWeather.temperature.getValue();
            boolean hasLiveData = !currentWeather.isLoaded();
            temperature = hasLiveData ? currentTemp : Float.NaN;
        }
        else if (!moment.isLive() || index >= currentIndex) {
            temperature = location.observer.forecastTasks.getTemperatureAt(getCellTime(index));
        }
        // NaN or a hidden time bar makes the label INVISIBLE, which keeps its space in the row,
        // unlike GONE.
        boolean hasVisibleTemp = canShowTimeBar() && !Float.isNaN(temperature);

        if (hasVisibleTemp) {
            String tempString = formatTemperature(temperature);
            cellViews.setTextViewText(R.id.t, tempString);
            if (style.textColor != null) {
                cellViews.setTextColor(R.id.t, style.textColor);
            }
            cellViews.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            cellViews.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    /**
     * Cells before currentIndex get an empty, GONE label except the first; when not live
     * currentIndex is -1, so every cell is labeled. The current cell shows a filled circle in
     * accentColor instead of a time.
     */
    private void updateTime(RemoteViews cellViews, int index) {
        String timeLabel = formatTime(cells[index].hour);
        boolean isFullName = index >= currentIndex || index == 0;
        if (!isFullName) {
            timeLabel = "";
        }
        Integer color = style.textColor;
        if (index == currentIndex) {
            color = style.accentColor;
            timeLabel = "\u25CF";
        }
        boolean showTime = !"".equals(timeLabel);
        cellViews.setViewVisibility(R.id.time, showTime ? View.VISIBLE : View.GONE);
        cellViews.setTextViewText(R.id.time, timeLabel);

        // Text alpha defaults to 0x80; with a custom style and alphaLevel at most 0.4 it becomes
        // round(255 * min(1 - level, 0.9)), e.g. level 0.2 gives 204, and level 0.05 is capped at
        // 0.9, giving 230.
        int textColor = 0x80;
        if (color != null) {
            if (style.hasCustomStyle) {
                float level = style.alphaLevel;
                if (level <= 0.4f) {
                    textColor = Math.round(255 * Math.min(1 - level, 0.9f));
                }
            }
            // Keeps the color's RGB bits and replaces its top byte with that alpha.
            int textColorValue = (color & 0xFFFFFF) | (textColor << 24);
            cellViews.setTextColor(R.id.time, textColorValue);
        }
    }

    /**
     * Scales a day hour over 25 hours onto the cell count and truncates, e.g. 9 cells at 13.5 h
     * gives 13.5 / 25 * 9 = 4.86, so index 4.
     */
    private int toCellIndex(float dayHour) {
        int n = cells.length;
        int index = (int) (dayHour / 25 * n);
        return index;
    }

    /**
     * Returns -1 for a null id; otherwise the picker maps the id and the frosty flag to a value
     * that updateWeatherIcon adds to baseColor.
     */
    private int getWeatherIdValue(String weatherId, boolean isFrosty) {
        if (weatherId == null) return -1;
        return iconPicker.convertForDayTime(weatherId, isFrosty);
    }

    /**
     * Static, so the label depends only on the current clock format and the given hour, not on any
     * instance state.
     */
    public static String formatTime(float hour) {
        TimeFormat format = ClockFormat.getFormat();
        // Only the formatted clock fields of this moment are used, so hour is added to the start of
        // today to get a value that formats as that hour.
        long moment = Clock.addHours(Clock.getDayStart(Clock.now()), hour);
        String result = format.format(moment, false, true);
        // In 24-hour format, hour 24 lands on the next day's start, so its label is replaced with
        // 24:00.
        if (format.is24Hour()) {
            if (hour == 24) {
                result = "24:00";
            }
        } else {
            // In 12-hour format, whole hours are rebuilt: morning hours get the hour plus the
            // AM/PM marker, later hours get the hour followed by :00; other minutes keep the
            // default format.
            int hourOfDay = Clock.getHour(moment);
            int minute = Clock.getMinutes(moment);
            if (minute == 0) {
                String hourString = format.formatHour(moment);
                boolean isAM = hourOfDay < 12;
                result = isAM ? (hourString + " " + format.formatAmPm(moment)) : (hourString + ":00");
            }
        }
        return result;
    }

    private String formatTemperature(float temperature) {
        String tempLabel = UnitSystems.format("temperature", temperature, false);
        // The degree sign is appended only for non-metric units.
        if (!UnitSystems.getCurrent().isMetric()) {
            tempLabel += "\u00B0";
        }
        return tempLabel;
    }

    /**
     * Past cells take the nowIndex cell's color on both sides, so the elapsed part of the bar is
     * one color. Later cells use their own color on the right and the previous cell's on the left,
     * with cell 0 using itself; the same image is set in every case.
     */
    private BackgroundResources getCellBackground(int index, int nowIndex) {
        boolean isPast = index < nowIndex;
        boolean isStart = (index == 0);
        boolean isSelected = index == nowIndex;
        ForecastTimeBarView.BackgroundResources r = new BackgroundResources();
        int rightColor = getCellColor(isPast ? nowIndex : index);
        int leftIndex = (isPast || isSelected ? nowIndex : (isStart ? 0 : index - 1));
        int leftColor = getCellColor(leftIndex);
        if (leftColor == rightColor) {
            r.leftColor = rightColor;
            r.leftImage = R.drawable.sky_opaque;
        } else {
            r.leftImage = R.drawable.sky_opaque;
            r.leftColor = leftColor;
        }
        r.rightColor = rightColor;
        r.rightImage = R.drawable.sky_opaque;

        return r;
    }

    /**
     * Returns the cell's moment as the day start of startTime plus the cell hour, minus the time
     * zone offset in hours, converting at 3,600,000 ms per hour; e.g. hour 9 with offset 2 gives
     * day start plus 7 hours.
     */
    private long getCellTime(int index) {
        long dayStart = Clock.getDayStart(startTime);
        long timeOffset = (long) (moment.getTimeZone() * 3.6E06F);
        long momentMillis = dayStart + (long) (cells[index].hour * 3.6E06F) - timeOffset;
        return momentMillis;
    }

    /**
     * Picks the background color from the cell's condition group, treating a missing weatherConfig
     * as group 1, and takes the darker variant when isFreezing holds at the cell time.
     */
    private int getCellColor(int index) {
        CurrentWeather cw = cells[index].weatherConfig;
        int dayGroup = cw == null ? 1 : ForecastColors.getConditionGroup(cw);
        boolean isFrosty = isFreezing(index);
        int color = ForecastColors.getBackgroundColor(dayGroup, isFrosty);
        return color;
    }

    /**
     * Adds a gradient on the left when the left neighbor differs in color from the cell, and on
     * the right when the right neighbor differs. Past cells compare against nowIndex, and the last
     * cell compares with itself on the right. Sides without a change keep the -1 defaults.
     */
    private BackgroundResources getCellForeground(int index, int nowIndex) {
        boolean isPast = index < nowIndex;
        boolean isStart = (index == 0);
        boolean isEnd = (index == cells.length - 1);
        boolean isSelected = index == nowIndex;

        int colorIndex = isPast ? nowIndex : index;
        int centerColor = getCellColor(colorIndex);
        colorIndex = (isPast || isSelected ? nowIndex : (isStart ? 0 : index - 1));
        int leftColor = getCellColor(colorIndex);
        colorIndex = (isEnd ? cells.length - 1 : (isPast ? nowIndex : index + 1));
        int rightColor = getCellColor(colorIndex);

        ForecastTimeBarView.BackgroundResources r = new BackgroundResources();
        if (leftColor != centerColor) {
            r.leftColor = centerColor;
            r.leftImage = R.drawable.sky_semi_transp_opaque_gradient;
        }

        if (rightColor != centerColor) {
            r.rightColor = rightColor;
            r.rightImage = R.drawable.sky_trasp_semi_transp_gradient;
        }

        return r;
    }

    /**
     * Opens the unlock screen with request code 31; FLAG_UPDATE_CURRENT makes later calls reuse
     * the same PendingIntent with updated extras.
     */
    private PendingIntent createPendingIntent() {
        Intent unlockIntent = UnlockNavigator.createUnlockIntent(getContext(), 2);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 31, unlockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * True unless the user is marked purchased without an available time bar; update shows the
     * offer in exactly the cases where this is false.
     */
    private boolean canShowTimeBar() {
        return !purchased || (hasTimeBar && available);
    }

    /**
     * Sets the shared sampler to the cell's time, then reports whether the moon's horizontal
     * altitude at the selected location is below zero; setTime must come first because the sampler
     * is reused for every cell.
     */
    private boolean isFreezing(int index) {
        LocationInfo info = location.getSelectedInfo();
        long momentMs = getCellTime(index);
        sampler.setTime(momentMs);
        return sampler.getMoonHorizontal(info.getEarthPosition()).altitude < 0;
    }

    /**
     * Past cells get no icon. In live mode the current cell uses the current weather; other cells
     * pick from forecast intervals between the cell time and 15 minutes (900,000 ms) before the
     * next cell, or one hour after the last cell's time.
     */
    private void updateWeatherIcon(RemoteViews cellViews, int index) {
        boolean isPast = index < currentIndex;
        boolean isNow = index == currentIndex;
        if (isPast) {
            return;
        }
        boolean isFrosty = isFreezing(index);
        int iconId = 0;
        boolean isNight = false;
        String weatherId;
        boolean showLiveWeather = isNow && moment.isLive();
        if (showLiveWeather) {
            CurrentWeather w = this.location.observer.currentTasks.weather;
            weatherId = iconPicker.pickWeatherId(w);
        } else {
            ForecastWeather forecastWeather = location.observer.forecastTasks;
            // This local startTime is the cell's UTC time and shadows the field.
            long startTime = getCellTime(index);
            long endTime = getCellTime(Math.min(index + 1, cells.length - 1)) - 900000L;
            boolean isLast = index == cells.length - 1;
            if (isLast) {
                endTime = startTime + 3600000L;
            }
            List<ForecastInterval> intervals = forecastWeather.getIntervalsBetween(startTime, endTime);
            if (intervals.isEmpty()) {
                return;
            }
            ForecastInterval interval = ForecastIntervalPicker.pick(intervals);
            // The last cell instead takes the interval covering its start and is pinned to hour
            // 24.
            if (isLast) {
                interval = forecastWeather.getIntervalAt(startTime);
                cells[index].hour = 24;
            }
            if (interval == null) {
                return;
            }

            CurrentWeather w = interval.getWeather();
            isNight = w.sky.isNight();
            weatherId = iconPicker.pickWeatherId(w);

            boolean isPrecipitation = w.sky.precipitation.isRain() || w.sky.precipitation.isSnow();

            long intervalStart = interval.getStart();
            // When rain or snow starts inside a non-last cell, the cell hour moves to the
            // interval's local start hour, so the label shows when it begins, e.g. a 10:00 cell
            // with rain from 11:30 becomes 11.5.
            if (!isLast && isPrecipitation && intervalStart > startTime) {
                long localTime = Clock.applyTimeZone(intervalStart, location.getSelectedInfo().getTimeZoneOffset());
                float hourOfDay = Clock.getHoursOfDay(localTime);
                cells[index].hour = hourOfDay;
            }
        }
        // With no id, or after any earlier return, iconId stays -1 and updateIcons leaves the icon
        // view untouched.
        if (weatherId == null) {
            return;
        }
        int iconValue = getWeatherIdValue(weatherId, isFrosty);
        iconId = baseColor + iconValue;

        cells[index].iconId = iconId;
        cells[index].isNight = isNight;
    }

    private static void setBackground(RemoteViews cellViews, BackgroundResources r) {
        cellViews.setImageViewResource(R.id.left_background, r.leftImage);
        RemoteViewsHelper.setColorFilter(cellViews, R.id.left_background, r.leftColor);
        cellViews.setImageViewResource(R.id.right_background, r.rightImage);
        RemoteViewsHelper.setColorFilter(cellViews, R.id.right_background, r.rightColor);
    }

    private static void setForeground(RemoteViews cellViews, BackgroundResources r) {
        cellViews.setImageViewResource(R.id.left_foreground, r.leftImage);
        RemoteViewsHelper.setColorFilter(cellViews, R.id.left_foreground, r.leftColor);

        cellViews.setImageViewResource(R.id.right_foreground, r.rightImage);
        RemoteViewsHelper.setColorFilter(cellViews, R.id.right_foreground, r.rightColor);
    }

    /**
     * Color and drawable pairs for a cell's left and right halves; -1 marks a side that was not
     * set.
     */
    private static class BackgroundResources {
        public int leftColor = -1;
        public int leftImage = -1;
        public int rightColor = -1;
        public int rightImage = -1;
    }

    /**
     * Per-cell state for one update: hour is the local hour shown, iconId -1 means no icon, and
     * cellViews is filled in by buildCell.
     */
    private static class TimeCell {
        public int index = 0;
        public int iconId = -1;
        public float temperature = Float.NaN;
        public float hour = 0;
        public String label = "";
        public CurrentWeather weatherConfig;
        public RemoteViews cellViews;
        public boolean isNight;

        public TimeCell(int index, int length) {
            this.index = index;
            reset(length);
        }

        /**
         * Clears icon, temperature and label, but leaves hour, weatherConfig and cellViews as they
         * are.
         */
        public void reset(int length) {
            iconId = -1;
            temperature = Float.NaN;
            label = "";
        }
    }

    public Context getContext() {
        return context;
    }

    public void setPurchased(boolean value) {
        purchased = value;
    }

    /**
     * Order matters: baseColor is read by the icon step, cells must exist before per-cell lookups,
     * and startTime and currentIndex must be set before any cell is built.
     */
    public void update(RemoteViews root) {
        this.baseColor = WidgetIconHelper.INSTANCE.getDefaultIconResId();

        long t = System.currentTimeMillis();

        root.removeAllViews(R.id.timeBar_row);

        computeCells();

        this.startTime = moment.getLocalNow();
        computeNowIndex();

        // A negative currentIndex, which computeCells leaves when the moment is not live, counts
        // as no time bar.
        this.hasTimeBar = currentIndex >= 0;
        for (int i = 0; i < cells.length; i++) {
            buildCell(root, cells[i], i);
        }
        // Icons are applied only after every cell has its views.
        updateIcons();


        boolean hasOffer = purchased && (!hasTimeBar || !available);
        root.setViewVisibility(R.id.offer, hasOffer ? View.VISIBLE : View.GONE);

        if (hasOffer) {
            root.setTextViewText(R.id.text, LocaleStrings.translate("Available in Full Version"));
            // The text and the button both open the same unlock intent.
            root.setOnClickPendingIntent(R.id.text, createPendingIntent());
            root.setTextViewText(R.id.button, LocaleStrings.translate("Buy now!"));
            root.setOnClickPendingIntent(R.id.button, createPendingIntent());
        }

        // Cells are laid out again after the views were added; the views already in root keep
        // their content.
        computeCells();

        long t2 = System.currentTimeMillis() - t;
        // Elapsed time is logged only when assertions are enabled.
        if (DebugLog.assertEnabled) DebugLog.logFormattedTagged(TAG, "update: finished in %d ms", t2);
    }

    private void updateIcons() {
        if (!canShowTimeBar()) return;
        String fontName = style.fontName;

        for (int i = 0; i < cells.length; i++) {
            int iconId = cells[i].iconId;
            boolean hasIcon = iconId != -1;
            RemoteViews cellViews = cells[i].cellViews;
            if (cellViews != null && hasIcon) {
                cellViews.setViewVisibility(R.id.i, View.VISIBLE);
                WidgetIconHelper.INSTANCE.setIconImage(cellViews, R.id.i, fontName, iconId);
            }
        }
    }

    /**
     * When not live there are 9 cells spaced 3 hours apart from 0 to 24, and currentIndex stays
     * -1. In live mode before 9 o'clock the bar starts at the hour rounded down to a multiple of
     * 3, e.g. hour 5 gives start 3 and (24 - 3) / 3 + 1 = 8 cells at 3, 6, ..., 24, with
     * currentIndex 0.
     */
    private void computeCells() {
        currentIndex = -1;
        long offset = Clock.localNow(moment.getTimeZone());
        long hour = Clock.getHour(offset);
        int size = 9;
        int interval = 3;
        if (moment.isLive()) {
            int startHour = (int) hour;
            startHour = startHour > 8 ? 8 : startHour / interval * interval;
            interval = hour > 8 ? 2 : interval;
            size = (24 - startHour) / interval + 1;

            currentIndex = 0;
            // From hour 9 on the bar covers 8 to 24 in 2-hour steps, giving 9 cells, and
            // currentIndex is the step holding the current hour, e.g. 14.5 gives (14.5 - 8) / 2 =
            // 3.25, so 3.
            if (hour > 8) {
                float dayHour = Clock.getHoursOfDay(offset);
                currentIndex = (int) ((dayHour - 8) / interval);
            }
        }

        cells = new TimeCell[size];
        for (int i = 0; i < cells.length; i++) {
            TimeCell cell = new TimeCell(i, size);
            float startHour = 0;
            float hourSpan = 24;
            if (moment.isLive()) {
                if (hour <= 8) {
                    startHour = (int) hour / interval * interval;
                    hourSpan = 24 - startHour;
                } else {
                    startHour = 8;
                    hourSpan = 16;
                }
            }
            cell.hour = startHour;
            // Cells are spread evenly over the span, so in every branch the last one sits at
            // startHour + span = 24.
            cell.hour = startHour + i * hourSpan / (size - 1);
            cells[i] = cell;
        }
    }

    /**
     * Stacks the base halves and the gradient halves from the two helpers into one inflated
     * background layout.
     */
    protected RemoteViews createBackgroundViews(int index, int nowIndex) {
        RemoteViews backgroundViews = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);

        BackgroundResources r = getCellBackground(index, nowIndex);
        BackgroundResources fr = getCellForeground(index, nowIndex);

        setBackground(backgroundViews, r);
        if (fr != null) {
            setForeground(backgroundViews, fr);
        }
        return backgroundViews;
    }

    /**
     * With a custom style and a moment that is not live, cells other than currentIndex move their
     * alpha 0.2 toward the middle, e.g. 0.7 becomes 0.5 and 0.3 becomes 0.5. The now cell gets a
     * fixed color and alpha 0.8, stored as 204.
     */
    protected void applyCellStyle(RemoteViews cellViews, int id, int index, boolean isNow) {
        if (style.hasCustomStyle) {
            float alphaLevel = style.alphaLevel;
            boolean isPast = index != currentIndex && !moment.isLive();
            if (isPast) {
                alphaLevel = alphaLevel > 0.6f ? alphaLevel - 0.2f : alphaLevel + 0.2f;
            }
            Integer color = style.highlightColor;
            if (isNow) {
                color = 0x117EB1;
                alphaLevel = 0.8f;
            }
            cellViews.setInt(id, "setAlpha", (int) (alphaLevel * 255));
            // The color is made opaque by OR-ing in a full alpha byte before it is used as a
            // filter.
            if (color != null) cellViews.setInt(id, "setColorFilter", 0xFF000000 | color);
            // With roundedEnds, the first and last cells get their own end drawables and all
            // others the plain rectangle.
            if (style.roundedEnds && index == 0) {
                cellViews.setImageViewResource(id, R.drawable.widget_rect_background_left_bottom_rounded);
            } else if (style.roundedEnds && index == cells.length - 1) {
                cellViews.setImageViewResource(id, R.drawable.widget_rect_background_right_bottom_rounded);
            } else {
                cellViews.setImageViewResource(id, R.drawable.widget_rect_background);
            }
        } else if (style.highlightColor != null) {
            cellViews.setInt(R.id.day_container, "setBackgroundColor", style.highlightColor);
            RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell_root, style.highlightColor);
        }
    }
}
