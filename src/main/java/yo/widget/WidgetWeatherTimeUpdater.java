/*
 * Shows when the widget's weather was last updated and keeps that text fresh with a minute timer.
 * updateViews writes the formatted update time and re-arms the timer, and each timer tick asks the
 * controller to update, which leads back to updateViews. onStartListening only attaches the
 * listener, and onStopListening detaches it and stops the timer.
 */
package yo.widget;

import android.widget.RemoteViews;

import app.weather.current.CurrentWeather;
import app.weather.current.TemperatureFormatter;

import kotlin.Unit;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.time.MinuteTimer;

import yo.app.R;

public final class WidgetWeatherTimeUpdater extends WidgetUpdater {
    private final MinuteTimer updateTimer;
    private final EventListener<Event> updateListener;

    public WidgetWeatherTimeUpdater(final WidgetController controller) {
        super(controller);
        this.updateListener = ListenerFactory.fromLambda(event -> {
            controller.updateIfNotRefreshing();
            scheduleNextUpdate();
            return Unit.INSTANCE;
        });
        this.updateTimer = new MinuteTimer(1000L);
    }

    /**
     * An age of -1 leaves the timer stopped. For an age of 130 s: 130 % 60 = 10, 60 - 10 = 50,
     * plus 1 gives 51000 ms, one second past the age reaching 180 s.
     */
    private final void scheduleNextUpdate() {
        final CurrentWeather weather = this.controller.getLocation().getData().getWeather();
        this.updateTimer.stop();
        final long v = TemperatureFormatter.getAgeSec(weather);
        if (v != -1L) {
            long n = 60L;
            n -= v % n;
            final long n2 = 1L;
            this.updateTimer.setDelay((n + n2) * 1000L);
            this.updateTimer.start();
            return;
        }

    }

    private final void setUpdateTimeText(final RemoteViews remoteViews) {
        // A null RemoteViews skips the text, yet updateViews still reschedules the timer.
        if (remoteViews == null) {
            return;
        }
        remoteViews.setTextViewText(R.id.update_time, TemperatureFormatter.formatUpdateTime(this.controller.getLocation().getData().getWeather().updateTime.value));
    }

    @Override
    protected void onStopListening() {
        this.updateTimer.onTick.removeListener(this.updateListener);
        this.updateTimer.stop();
    }

    @Override
    protected void onStartListening() {
        // The timer is started by the next updateViews call, not here.
        this.updateTimer.onTick.addListener(this.updateListener);
    }

    @Override
    protected void updateViews(final RemoteViews remoteViews) {
        this.setUpdateTimeText(remoteViews);
        this.scheduleNextUpdate();
    }
}
