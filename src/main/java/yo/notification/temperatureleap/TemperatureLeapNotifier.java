/*
 * Raises or removes a notification when the temperature a day ahead at the home location differs
 * from the one now by LEAP_DEGREES or more. start() registers an options listener, and every
 * options change runs updateState(), which enqueues or cancels one unique periodic WorkManager
 * job. That job (TemperatureLeapWorker) loads weather through getLocation() and then calls
 * check(). check() reads the leap from findLeap() and passes it to showNotification() or cancel().
 */
package yo.notification.temperatureleap;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.weather.current.CurrentWeather;
import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.units.UnitLabels;
import rs.lib.mp.units.UnitMap;
import rs.lib.mp.units.UnitSystems;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import util.NotificationChannels;
import yo.activity.ProxyIntents;
import yo.app.R;
import yo.host.HostManager;
import yo.host.options.NotificationOptions;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationSelector;
import yo.notification.forecast.ForecastColors;

/**
 * Warns of a big temperature change at the home location: a periodic work brings fresh weather,
 * then the temperature a day ahead is compared with the one now, and a change of LEAP_DEGREES or
 * more raises the notification. A check that finds no change, or turning the option off, removes
 * it.
 */
public class TemperatureLeapNotifier {
    /**
     * Unique work name, so updateState() never stacks a second periodic job on an existing one.
     */
    static final String WORK_NAME = "temperature_change_check";
    static final String TAG = "TemperatureLeapNotifier";
    public static final int NOTIFICATION_ID = 33;
    private static final String CHANNEL_ID = "temperature_leap";
    /**
     * In degrees Celsius.
     */
    public static final float LEAP_DEGREES = 8f;
    private final Context context;
    private LocationSelector location;
    /**
     * False until start(), so updateState() cannot schedule anything before the options listener
     * is registered.
     */
    private boolean started;
    /**
     * The state last requested from WorkManager; updateState() acts only when the wanted state
     * differs from it.
     */
    private boolean scheduled;
    /**
     * Kept in a field so the same listener instance is the one added in start().
     */
    private final EventListener<Event> optionsListener = event -> updateState();

    public TemperatureLeapNotifier(Context context) {
        this.context = context;
    }

    public void start() {
        started = true;
        Options.getRead().onChange.addListener(optionsListener);
        updateState();
    }

    public boolean isEnabled() {
        return NotificationOptions.isEnabled() && NotificationOptions.isTemperatureLeapEnabled();
    }

    private void updateState() {
        // Options can change many times without changing the outcome; the early return makes those
        // calls no-ops.
        boolean enabled = started && isEnabled();
        if (enabled == scheduled) return;
        scheduled = enabled;
        WorkManager workManager = WorkManager.getInstance(context);
        if (!enabled) {
            // Turning the option off also removes a notification already on screen, not just
            // future checks.
            workManager.cancelUniqueWork(WORK_NAME);
            cancel();
            return;
        }
        // The worker needs fresh weather, so runs wait for a network connection.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TemperatureLeapWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already enqueued job with this name and its schedule untouched rather
        // than restarting its six-hour period.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * The home location, whose weather the worker loads.
     */
    public LocationSelector getLocation() {
        // Created on first use and kept, so the worker and the notifier read the weather of the
        // same selector.
        if (location == null) {
            location = new LocationSelector(HostManager.getInstance().getModel().getLocationModel(), "temperatureLeap");
            location.select("#home");
        }
        return location;
    }

    /**
     * Compares the temperature now with the one a day ahead; returns the change in degrees
     * Celsius, or NaN when either is unknown.
     */
    private float findLeap() {
        LocationSelector location = getLocation();
        long now = Clock.now();
        CurrentWeather current = location.observer.currentTasks.weather;
        // Falls back to the forecast entry for the present moment when current weather is missing.
        float from = current.hasWeather ? current.temperature.getValue() : Float.NaN;
        if (Float.isNaN(from)) {
            CurrentWeather w = ForecastColors.getWeatherAt(location.observer.forecastTasks, now);
            from = w == null ? Float.NaN : w.temperature.getValue();
        }
        CurrentWeather ahead = ForecastColors.getWeatherAt(location.observer.forecastTasks, now + Clock.DAY_MS);
        float to = ahead == null ? Float.NaN : ahead.temperature.getValue();
        // NaN in either value makes the difference NaN. Example: from 12 and to 3 give -9, a drop.
        return to - from;
    }

    public void check() {
        float leap = findLeap();
        DebugLog.logTagged(TAG, "check: leap=" + leap);
        // With the 8 degree threshold, a leap of -7.5 cancels, while -9 or 8 shows the
        // notification; NaN also cancels.
        if (Float.isNaN(leap) || Math.abs(leap) < LEAP_DEGREES) {
            cancel();
            return;
        }
        showNotification(leap);
    }

    private void showNotification(float leap) {
        NotificationChannels.createChannel(context, CHANNEL_ID, LocaleStrings.translate("Temperature change"),
                LocaleStrings.translate("Temperature change"), NotificationManager.IMPORTANCE_DEFAULT);
        // a difference in the user's unit: a change of 16 °C is one of 29 °F
        String unit = UnitSystems.getCurrent().getUnit("temperature");
        Object converter = UnitMap.getShared().getDimensionUnits("temperature").get(unit);
        // The sign is dropped here and only decides the title, rise for a positive leap, drop for
        // a negative one.
        double change = Math.abs(leap);
        if (converter instanceof UnitMap.UnitConverter) {
            change = ((UnitMap.UnitConverter) converter).toBase(change) - ((UnitMap.UnitConverter) converter).toBase(0);
        }
        // Rounded to whole degrees, with the unit's label appended.
        String degrees = Math.round(change) + UnitLabels.getPostfix(unit);
        String title = leap > 0 ? LocaleStrings.formatString("Temperature will rise by {0}", degrees)
                : LocaleStrings.formatString("Temperature will drop by {0}", degrees);
        LocationInfo info = getLocation().getSelectedInfo();
        Intent intent = ProxyIntents.createMainProxyIntent(context);
        // Opening the notification leads the main screen to the home location.
        intent.putExtra("locationId", "#home");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_yowindow)
                .setContentTitle(title)
                .setContentText(info == null ? "" : info.getNameOrServerName())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a later check replaces the shown notification instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, builder.build());
        Analytics2.logEvent("temperature_leap_notification", null);
    }

    public void cancel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A no-op when nothing with this id is showing.
        manager.cancel(NOTIFICATION_ID);
    }
}
