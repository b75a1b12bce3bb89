/*
 * Assembles a ClockViewState for one clock widget from the current moment, the clock format, the
 * next alarm and the widget size. setSize, setMoment and setFallbackText must run before
 * buildParams, which reads the moment, the fallback text and the stored width. buildParams chooses
 * the am/pm flag, time zone id and date pattern. It asks ClockTextSizeCalculator for label sizes
 * within ranges that depend on whether the widget is big. It then measures the date and alarm row
 * to decide between the long and the short date pattern.
 */
package yo.widget.clock.measure;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import app.core.DebugLog;
import util.DensityUtils;
import util.ResourceUtils;
import rs.lib.mp.time.TimeZoneUtil;
import rs.lib.mp.Flags;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class ClockViewParamsBuilder {
    private final Context context;
    private DateTextMeasurer dateMeasurer;
    private DigitalClockView digitalClock;
    private MomentModel moment;
    private final ClockTextSizeCalculator clockTextCalculator;
    private String fallbackTextValue;
    /**
     * Is it a big card?
     */
    private boolean big;
    private WidgetInfo widget;
    private int maxWidth;

    public ClockViewParamsBuilder(Context context) {
        this.context = context;
        this.clockTextCalculator = new ClockTextSizeCalculator(context);
        this.dateMeasurer = new DateTextMeasurer(context);
        this.dateMeasurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        // TextClock needs API 17, so the measuring clock is created only above JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.digitalClock = new DigitalClockView(context);
            this.digitalClock.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            this.digitalClock.format = getLongDatePattern();
        }
    }

    /**
     * Full weekday pattern. From API 18 the locale's best order of weekday, month and day is used;
     * before that, a fixed pattern.
     */
    private String getLongDatePattern() {
        java.lang.StringBuilder pattern = new java.lang.StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            pattern.append("EEEE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
        }
        return pattern.toString();
    }

    private final int resolveDimension(int res) {
        return ResourceUtils.dimenToDpRounded(this.context.getResources(), res);
    }

    /**
     * Abbreviated weekday variant of the long pattern, used when the row is too wide.
     */
    private String getShortDatePattern() {
        java.lang.StringBuilder pattern = new java.lang.StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            pattern.append("EE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }
        return pattern.toString();
    }

    public ClockViewState buildParams() {
        ClockViewState state = new ClockViewState();
        // hasDay is true when the clock format shows am/pm at the current moment.
        state.hasDay = Clock.isAmPmFormat(ClockFormat.getFormat(), this.moment.moment.getCurrentGmt());
        boolean verboseLog = Flags.verboseLogEnabled;
        // Zone offset in hours plus the GMT correction in minutes over 60. Zone 3 with a
        // correction of 30 gives 3.5.
        float hoursOffset = ((float) this.moment.moment.getTimeZone()) + (((float) Clock.getGmtCorrection()) / 60.0f);
        state.timeZone = TimeZoneUtil.toTimeZoneId(hoursOffset);
        state.dateFormat = getLongDatePattern();
        state.alarmText = NearestAlarmTimeFormatter.INSTANCE.getNextAlarmTime(this.context);
        // A null or empty alarm text from the formatter leaves hasAlarm false.
        state.hasAlarm = true ^ TextUtils.isEmpty(state.alarmText);
        if (big) {
            resolveDimension(R.dimen.clock_widget_big_view_time_text_size);
        } else {
            resolveDimension(R.dimen.clock_widget_small_view_time_text_size);
        }
        state.dateTextSize = big ? this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        this.clockTextCalculator.setShowAmPm(state.hasDay);
        this.clockTextCalculator.setFitText(true);
        this.clockTextCalculator.setBig(this.big);
        // Small widgets use padding of 4–8 dp and time boxes of 44–60 dp; big ones use 8–14 dp and
        // 72–104 dp, all converted to px.
        int pdMin =  DensityUtils.dpToPxInt(context, 4);
        int pdMax =  DensityUtils.dpToPxInt(context, 8);
        int tsMin =  DensityUtils.dpToPxInt(context, 44);
        int tsMax =  DensityUtils.dpToPxInt(context, 60);

        if (big) {
            pdMin = DensityUtils.dpToPxInt(context, 8);
            pdMax = DensityUtils.dpToPxInt(context, 14);
            tsMin = DensityUtils.dpToPxInt(context, 72);
            tsMax = DensityUtils.dpToPxInt(context, 104);
        }
        state.clockParams = this.clockTextCalculator.pickParams(tsMin, tsMax, pdMin, pdMax);

        if(WidgetController.debugLogging) {
            DebugLog.logFormattedTagged("ClockViewParamsBuilder", "build: clockParams %s", state.clockParams);
        }
        int spacerSize = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int requiredHeight = 0;

        this.digitalClock.format = state.dateFormat;
        this.digitalClock.textSize = state.dateTextSize;
        this.digitalClock.timeZone = state.timeZone;
        // This is the rendered width of today's date in the chosen pattern and zone; it starts the
        // row width sum.
        int dateTextHeight = this.digitalClock.measureWidth();
        requiredHeight += dateTextHeight;
        int alarmHeight = spacerSize;
        // With an alarm, the date text size plus a spacer are added for the icon and the alarm
        // text is measured. Otherwise the fallback text is measured in its place.
        if (state.hasAlarm) {
            requiredHeight += this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + spacerSize;
            this.dateMeasurer.textSize = state.dateTextSize;
            alarmHeight += this.dateMeasurer.measureTextWidth(state.alarmText);
        } else {
            this.dateMeasurer.textSize = state.dateTextSize;
            alarmHeight += this.dateMeasurer.measureTextWidth(this.fallbackTextValue);
        }
        // When the date, the alarm (its icon and text) and four spacers reach the card's width,
        // the shorter weekday pattern is used.
        if (requiredHeight + alarmHeight + (4 * spacerSize) >= this.maxWidth) {
            state.dateFormat = getShortDatePattern();
        }
        return state;
    }

    public void setFallbackText(String text) {
        this.fallbackTextValue = text;
    }

    public void setMoment(MomentModel moment) {
        this.moment = moment;
    }

    public void setSize(int height, int width) {
        // big is derived from width alone: 145 dp or more.
        this.big = width >= DensityUtils.dpToPxInt(this.context, 145);
        this.maxWidth = width;
        this.clockTextCalculator.setHeight(height);
        this.clockTextCalculator.setWidth(width);
    }

    public void setWidget(WidgetInfo widget) {
        this.widget = widget;
    }
}
