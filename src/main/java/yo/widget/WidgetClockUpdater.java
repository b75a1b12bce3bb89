/*
 * Keeps a clock widget's time text current by redrawing it just after each minute boundary. The
 * controller drives it: onStartListening creates the minute timer and subscribes to format
 * changes, and updateViews writes the time and AM/PM label into the RemoteViews, pushes them to
 * the AppWidgetManager, then re-arms the timer. Each timer tick and each ClockFormat change asks
 * the controller to update, which leads back into updateViews. A null tickTimer is the shared
 * signal that listening has stopped.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.core.SystemContext;
import util.DensityUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.time.TimeFormat;

import yo.app.R;
import yo.widget.remote.RemoteViewsHelper;

public class WidgetClockUpdater extends WidgetUpdater {
    private Context context;
    private EventListener momentListener;
    private boolean largeClock;
    private MinuteTimer tickTimer;
    private EventListener timerListener;

    /**
     * Both listeners are created once here so the same instances can later be removed in
     * onStopListening.
     */
    public WidgetClockUpdater(WidgetController controller) {
        super(controller);
        momentListener = (EventListener<Event>) event -> onMomentChanged(event);

        this.timerListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // A tick can arrive after onStopListening has cleared the timer; it is then
                // ignored.
                if (WidgetClockUpdater.this.tickTimer == null) {
                    return;
                }

                // The controller update re-renders the views, and scheduleNextTick then re-arms
                // the timer for the following minute.
                WidgetClockUpdater.this.controller.updateIfNotRefreshing();
                WidgetClockUpdater.this.scheduleNextTick();
            }
        };
        this.context = SystemContext.requireInstance().getContext();
    }

    private void onMomentChanged(Event e) {
        this.controller.updateIfNotRefreshing();
    }

    /**
     * Reads the location's local time, formats it with the current ClockFormat, sets text and
     * style for the clock and AM/PM views, and applies the views directly to the widget id.
     */
    private void updateClockText(RemoteViews v) {
        Moment moment = this.controller.getLocation().getData().moment;
        TimeFormat tf = ClockFormat.getFormat();
        long moment2 = moment.getLocalNow();
        String text = tf.format(moment2, false, false);
        v.setTextViewText(R.id.clock, text);
        applyTextStyle(v, R.id.clock, text);
        String ampm = tf.formatAmPm(moment2);
        // An empty AM/PM string means a 24-hour format, so the label is hidden below.
        boolean hasAmPm = !"".equals(ampm);
        // When Flags.enabled is set, the AM/PM label is always shown, with the text "AM".
        if (Flags.enabled) {
            hasAmPm = true;
            ampm = "AM";
        }

        int textSizeClock = DensityUtils.dpToPxInt(this.context, 48);
        if (this.largeClock) {
            textSizeClock = DensityUtils.dpToPxInt(this.context, 80);
        }

        // The AM/PM label is a third of the clock size, e.g. 48 dp gives 16 dp, and both are set
        // as px.
        int textSizeAmPm = textSizeClock / 3;
        RemoteViewsHelper.setTextSizePx(v, R.id.clock, textSizeClock);
        v.setViewVisibility(R.id.ampm, hasAmPm ? View.VISIBLE : View.GONE);
        if (hasAmPm) {
            applyTextStyle(v, R.id.ampm, ampm);
            RemoteViewsHelper.setTextSizePx(v, R.id.ampm, textSizeAmPm);
        }
        AppWidgetManager.getInstance(this.controller.getContext()).updateAppWidget(this.controller.getLocation().getInfo().appWidgetId, v);
        if (DebugLog.flagV) {
            DebugLog.logDebug("ClockController, updated with text: " + text);
        }
    }

    private void scheduleNextTick() {
        Moment moment = this.controller.getLocation().getData().moment;
        // The timer is stopped first, so a moment that is not live leaves no tick pending and the
        // clock stays frozen.
        this.tickTimer.stop();
        if (!moment.isLive()) {
            return;
        }

        long nowMs = moment.getLocalNow();
        // With 20 seconds and 300 ms in nowMs: (60 - 20 - 1) * 1000 = 39000, plus 1000 - 300 + 100
        // = 800, gives 39800 ms, which from second 20.300 lands 100 ms past the next minute.
        long delayMs = (60L - Clock.getSeconds(nowMs) - 1L) * 1000L + (1000L - nowMs % 1000L + 100L);
        this.tickTimer.setDelay(delayMs);
        this.tickTimer.start();
    }

    @Override
    protected void onStopListening() {
        // Stopping twice, or stopping before starting, is harmless.
        if (this.tickTimer == null) {
            return;
        }

        this.tickTimer.onTick.removeListener(this.timerListener);
        ClockFormat.onChange.removeListener(this.momentListener);
        this.tickTimer.stop();
        // Clearing the field is what makes late ticks and later updateViews calls skip scheduling.
        this.tickTimer = null;
    }

    @Override
    protected void onStartListening() {
        // The new timer is not started here; the first updateViews call gives it a delay and
        // starts it.
        this.tickTimer = new MinuteTimer(1000L);
        this.tickTimer.onTick.addListener(this.timerListener);
        ClockFormat.onChange.addListener(this.momentListener);
    }

    @Override
    protected void updateViews(RemoteViews remoteViews) {
        // A disabled updater neither draws nor schedules ticks.
        if (this.disabled) {
            return;
        }

        updateClockText(remoteViews);
        // Scheduling happens only while listening; otherwise a one-off draw is done.
        if (this.tickTimer != null) {
            this.scheduleNextTick();
        }
    }

    public void setLargeClock(boolean isLarge) {
        largeClock = isLarge;
    }
}
