package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.activity.ActivityInputParser;
import yo.app.R;
import yo.host.HostManager;
import yo.host.options.NotificationOptions;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.location.LocationSelector;
import yo.notification.forecast.ForecastNotifier;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.RainNotificationController;
import yo.notification.temperatureleap.TemperatureLeapNotifier;

/**
 * J8: with the host loaded against the stand-in server (home: Oxford, whose data rains all day from
 * October to December), the rain check raises the rain notification and its cancel removes it; a
 * temperature check without a leap removes the leap notification; the ongoing notification's
 * service shows the home location's current weather. The app's clock and the stand-in's are both
 * set to one moment of November, so the jobs see the same weather on any day they run. Each test
 * has a sandbox of its own (its own instrumented-package key), as the host loads once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private HostManager host;
    private Application app;
    private NotificationManager notifications;

    /** 10:00 in Oxford on a November day: the stand-in's data rains there from 7:00 to 18:00. */
    private static final Instant MOMENT = Instant.parse("2026-11-16T10:00:00Z");

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.StandInServer.clock = java.time.Clock.offset(java.time.Clock.systemUTC(), Duration.between(Instant.now(), MOMENT));
        rs.lib.mp.time.Clock.setOffsetMillis(MOMENT.toEpochMilli());
        String serverUrl = server.StandInServer.start().baseUrl;
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "options.json"))) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        assertTrue("host loaded", host.isLoaded());
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.rainWithinTheForecastRaisesTheRainNotificationAndCancelRemovesIt")
    public void rainWithinTheForecastRaisesTheRainNotificationAndCancelRemovesIt() throws Exception {
        RainNotificationController rain = host.getRainNotifier();
        LocationSelector home = rain.getLocationController();
        home.observer.currentTasks.loadWeather(false);
        home.observer.forecastTasks.loadWeather(false);
        runUntil(() -> home.observer.forecastTasks.getHasIntervals() && home.observer.currentTasks.weather.hasWeather);

        // what the rain check's worker does once the weather is fresh
        rain.checkForRain();
        Notification shown = shadowOf(notifications).getNotification(32);
        assertNotNull("rain notification", shown);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("Rain"));

        app.sendBroadcast(new Intent(app, CancelNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(32));
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.aCheckWithoutLeapRemovesTheTemperatureLeapNotification")
    public void aCheckWithoutLeapRemovesTheTemperatureLeapNotification() throws Exception {
        TemperatureLeapNotifier leap = host.getTemperatureLeapNotifier();
        LocationSelector home = leap.getLocation();
        home.observer.currentTasks.loadWeather(false);
        home.observer.forecastTasks.loadWeather(false);
        runUntil(() -> home.observer.forecastTasks.getHasIntervals());
        notifications.notify(TemperatureLeapNotifier.NOTIFICATION_ID,
                new Notification.Builder(app, "temperature_leap").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        // the stand-in's data gives the same hour of the next day the same temperature
        assertTrue(Math.abs(leap.findLeap()) < TemperatureLeapNotifier.LEAP_DEGREES);
        leap.check();
        assertNull(shadowOf(notifications).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID));
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.ongoingNotificationShowsTheCurrentWeather")
    public void ongoingNotificationShowsTheCurrentWeather() throws Exception {
        // home's current weather comes in, as the host's download scheduler fetches it
        host.getModel().getLocationModel().preloadWeather("#home", "current");
        runUntil(() -> {
            OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
            service.onStartCommand(new Intent(app, OngoingNotificationService.class), 0, 1);
            Notification n = shadowOf(service).getLastForegroundNotification();
            return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("°");
        });
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
        service.onStartCommand(new Intent(app, OngoingNotificationService.class), 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(yo.notification.forecast.ForecastNotifier.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(title, title.contains("°") && title.contains("Oxford"));
    }

    private static void findCells(View view, List<View> cells) {
        if (view.getId() == R.id.cell) cells.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findCells(((ViewGroup) view).getChildAt(i), cells);
        }
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.aForecastTimeCellOpensTheAppAtItsTime")
    public void aForecastTimeCellOpensTheAppAtItsTime() throws Exception {
        NotificationOptions.setForecastEnabled(true);
        host.getModel().getLocationModel().preloadWeather("#home", "current");
        host.getModel().getLocationModel().preloadWeather("#home", "forecast");
        List<View> cells = new ArrayList<>();
        runUntil(() -> {
            cells.clear();
            RemoteViews shown = ForecastNotifier.buildNotification(app).contentView;
            if (shown != null) findCells(shown.apply(app, new FrameLayout(app)), cells);
            return cells.size() > 1;
        });
        // the last cell, a later hour of the day
        cells.get(cells.size() - 1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        ActivityInputParser input = new ActivityInputParser();
        input.parseIntent(opened);
        // Oxford's local time is GMT's
        assertTrue(input.time > MOMENT.toEpochMilli());
    }
}
