/*
 * Fills a clock widget's RemoteViews with the current location's date and, when there is room, the
 * next alarm, then pushes the views to AppWidgetManager. updateViews renders and then arms a
 * MinuteTimer to fire just after the next local midnight. The tick listener is attached in
 * onStartListening and removed in onStopListening; each tick asks the widget controller to update,
 * unless it is refreshing, and re-arms the timer. The caller must set widgetWidth and compact
 * before rendering, because the fit check reads them.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import util.MemoryInfo;
import app.core.format.DateFormatter;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.widget.clock.measure.DateTextMeasurer;
import yo.widget.clock.measure.NearestAlarmTimeFormatter;
import yo.widget.remote.RemoteViewsHelper;

public class ClockWidgetController extends WidgetUpdater {
    private EventListener timeChangeListener = (EventListener<Event>) e -> onTimeChanged(e);
    /**
     * scheduleNextUpdate sets the delay explicitly before every start, so the value passed here is
     * replaced before the first run.
     */
    private MinuteTimer ticker = new MinuteTimer(1000L);

    private int widgetWidth;
    private int widgetHeight;
    private boolean compact;
    private final DateTextMeasurer textMeasurer;
    private final Context context;

    public ClockWidgetController(WidgetController controller) {
        super(controller);
        this.textMeasurer = new DateTextMeasurer(controller.context);
        this.context = controller.context;
    }

    /**
     * Clock.getDayOfWeek is reduced by one to index the day-name list, while the month value
     * indexes the short month names as is.
     */
    private String getLongDate() {
        Moment moment = this.controller.getLocation().getData().moment;
        long timeMs = moment.getLocalNow();
        String day = LocaleNames.getLongDayNames().get(Clock.getDayOfWeek(timeMs) - 1);
        String dayOfMonth = "" + Clock.getDayOfMonth(timeMs);
        int month = Clock.getMonth(timeMs);
        String monthName = LocaleNames.getShortMonthNames().get(month);
        String locale = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
        return DateFormatter.format(day, monthName, dayOfMonth, locale);
    }

    /**
     * Same as getLongDate but with short day names; this is the narrower text placed next to the
     * alarm.
     */
    private String getShortDate() {
        Moment moment = this.controller.getLocation().getData().moment;
        long timeMs = moment.getLocalNow();
        String day = LocaleNames.getShortDayNames().get(Clock.getDayOfWeek(timeMs) - 1);
        String dayOfMonth = "" + Clock.getDayOfMonth(timeMs);
        int month = Clock.getMonth(timeMs);
        String monthName = LocaleNames.getShortMonthNames().get(month);
        String locale = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage()) ;
        return DateFormatter.format(day, monthName, dayOfMonth, locale);
    }

    /**
     * Runs on each ticker tick: it redraws through the controller's refreshing guard and then
     * re-arms the timer for the following midnight.
     */
    private void onTimeChanged(Event e) {
        this.controller.updateIfNotRefreshing();
        this.scheduleNextUpdate();
    }

    /**
     * Shows the long date by default. The short date and alarm replace it only when they fit. For
     * example, a 40 px date offset plus 150 px of text is under a 200 px widgetWidth, so they are
     * shown.
     */
    private void renderViews(RemoteViews remoteViews) {
        this.controller.getLocation().getData().moment.getLocalNow();
        this.applyTextStyle(remoteViews, R.id.date, this.getLongDate());
        String nextAlarmTime = NearestAlarmTimeFormatter.INSTANCE.getNextAlarmTime(this.context);
        boolean hasAlarm = !TextUtils.isEmpty(nextAlarmTime);
        if (hasAlarm) {
            int hMargin = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            // Space reserved ahead of the date text: the big date text size plus a half margin,
            // for example 24 px plus 8 px gives 32 px.
            int dateOffset = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + hMargin;
            int textHeight;
            // Compact mode measures with the big text size and the normal layout with the small
            // one; the measurer's textSize is set before both strings are measured.
            if (this.compact) {
                textHeight = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            } else {
                textHeight = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
            }

            String shortDate = this.getShortDate();
            this.textMeasurer.textSize = textHeight;
            float dateWidth = this.textMeasurer.measureTextWidth(shortDate);
            float timeWidth = this.textMeasurer.measureTextWidth(nextAlarmTime);
            float totalWidth = dateWidth + timeWidth + hMargin;
            // Example: 32 + a 90 px date + a 60 px time + an 8 px margin gives 190, which fits a
            // 200 px widget; at 180 px the alarm is hidden and the long date stays. If widgetWidth
            // was never set it stays 0, so the alarm never fits.
            hasAlarm = dateOffset + totalWidth < (float)this.widgetWidth;
            if (hasAlarm) {
                this.applyTextStyle(remoteViews, R.id.date, shortDate);
            }
        }

        // The alarm container is GONE when there is no room, so it takes no layout space; when
        // shown, its click opens the alarm intent through an immutable PendingIntent with request
        // code 0.
        remoteViews.setViewVisibility(R.id.alarm_container, hasAlarm ? View.VISIBLE : View.GONE);
        if (hasAlarm) {
            this.applyTextStyle(remoteViews, R.id.alarm_time, nextAlarmTime);
            WidgetThemeConfig settings = this.controller.getSettings();
            RemoteViewsHelper.setColorFilter(remoteViews, R.id.alarm_icon, settings.textColor);
            Intent intent = MemoryInfo.createAlarmIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.alarm_container, pendingIntent);
        }

        // The finished views are pushed for the location's appWidgetId, not for the controller's
        // widgetId field.
        AppWidgetManager manager = AppWidgetManager.getInstance(this.controller.getContext());
        int appWidgetId = this.controller.getLocation().getInfo().appWidgetId;
        manager.updateAppWidget(appWidgetId, remoteViews);
    }

    private void scheduleNextUpdate() {
        Moment moment = this.controller.getLocation().getData().moment;
        // Stopping first ensures at most one scheduled tick; a moment that is not live leaves the
        // timer stopped.
        this.ticker.stop();
        if (!moment.isLive()) return;
        long localTimeUtc = moment.getLocalNow();
        long dayMs = 86400 * 1000; // ms in day
        // Time left until local midnight, for example 23:00 gives 82,800,000 ms into the day and a
        // delay of 3,600,000 ms. The extra 100 ms makes the tick land after midnight.
        long delay = dayMs - localTimeUtc % dayMs;
        this.ticker.setDelay(delay + 100L);
        this.ticker.start();
    }

    @Override
    protected void onStopListening() {
        this.ticker.onTick.removeListener(this.timeChangeListener);
        this.ticker.stop();
    }

    @Override
    protected void onStartListening() {
        // Only attaches the listener; the ticker itself is started only by scheduleNextUpdate.
        this.ticker.onTick.addListener(this.timeChangeListener);
    }

    @Override
    protected void updateViews(RemoteViews remoteViews) {
        this.renderViews(remoteViews);
        this.scheduleNextUpdate();
    }

    public void setWidgetWidth(int widgetWidth) {
        this.widgetWidth = widgetWidth;
    }

    /**
     * Selects which dimension the fit check in renderViews measures the short date and alarm with.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setWidgetHeight(int widgetHeight) {
        this.widgetHeight = widgetHeight;
    }
}
