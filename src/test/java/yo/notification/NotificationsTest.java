package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlarmManager;

import yo.activity.ActivityInputParser;
import yo.app.R;
import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.notification.forecast.ForecastNotifier;
import yo.notification.temperatureleap.TemperatureLeapNotifier;

/**
 * J8: with the host loaded against the stand-in server (home: Oxford; the stand-in's data rains all
 * day there and in London from October to December), the rain check of the morning raises the rain
 * notification and noon removes it; a temperature check without a leap removes the leap
 * notification, one with a leap names it in the user's unit; the ongoing notification's service
 * shows the home location's current weather. The app's clock and the stand-in's are both set to one
 * moment of November (or the moment a test names), so the jobs see the same weather on any day they
 * run; the work the app enqueues runs as on a device. Each test has a sandbox of its own (its own
 * instrumented-package key), as the host loads once per process.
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
        setClocks(MOMENT);
        String serverUrl = server.StandInServer.start().baseUrl;
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "options.json"))) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        // the work the app enqueues runs, as on a device
        launcher.WorkDevice.prepare(app);
        host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        assertTrue("host loaded", host.isLoaded());
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** The app's clock and the stand-in's, at one moment. */
    private static void setClocks(Instant moment) {
        server.StandInServer.clock = java.time.Clock.offset(java.time.Clock.systemUTC(), Duration.between(Instant.now(), moment));
        rs.lib.mp.time.Clock.setOffsetMillis(moment.toEpochMilli());
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.rainCheckOfTheNextMorningRaisesTheRainNotificationAndNoonCancelsIt")
    public void rainCheckOfTheNextMorningRaisesTheRainNotificationAndNoonCancelsIt() throws Exception {
        // a device with Google Play services (one without makes no rain checks)
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // the user sets Oxford as home, as "Set as Home" does: its check is set for the next morning
        LocationManager2 locations = host.getModel().getLocationModel();
        locations.setFixedHomeId("gn:2640729");
        locations.flushPendingEvent();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm check = alarms.getNextScheduledAlarm();

        // Oxford's weather brings the location server's digest of the place: its info, downloaded again, gives it UTC+0
        runUntil(() -> LocationInfoCollection.requireInfo("gn:2640729").getServerInfo().getTimeZoneOffset() == 0);
        // the alarm goes off (the last check was on the test's day, whatever day the test runs)
        GeneralOptions.putLongOption("last_rain_check_gmt", MOMENT.toEpochMilli());
        setClocks(Instant.ofEpochMilli(check.getTriggerAtMs()));
        check.operation.send();
        runUntil(() -> shadowOf(notifications).getNotification(32) != null);
        Notification shown = shadowOf(notifications).getNotification(32);
        assertNotNull("rain notification", shown);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("Rain"));

        // and is taken away at noon in Oxford
        ShadowAlarmManager.ScheduledAlarm cancel = alarms.getScheduledAlarms().stream()
                .filter(a -> a.getType() == AlarmManager.RTC).findFirst().orElseThrow();
        assertEquals(MOMENT.plus(Duration.ofHours(26)).toEpochMilli(), cancel.getTriggerAtMs());
        cancel.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(32));
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.aHomeTheUserSetsGetsItsRainCheckInItsOwnMorning")
    public void aHomeTheUserSetsGetsItsRainCheckInItsOwnMorning() throws Exception {
        // the user makes Tokyo (UTC+9) home
        LocationManager2 locations = host.getModel().getLocationModel();
        locations.setHomeInfo(LocationInfoCollection.requireInfo("gn:1850147"));
        locations.flushPendingEvent();
        shadowOf(Looper.getMainLooper()).idle();
        long check = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
        // 9:00 to 11:00 of the next morning in Tokyo: from 0:00 UTC
        long tokyo9 = Instant.parse("2026-11-17T00:00:00Z").toEpochMilli();
        assertTrue(Instant.ofEpochMilli(check) + " is between 9 and 11 in Tokyo", check >= tokyo9 && check < tokyo9 + 2 * 3600_000L);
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
        leap.check();
        assertNull(shadowOf(notifications).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID));
    }

    @Test
    @Config(instrumentedPackages = "process.notifications.aRiseOfSixteenDegreesReadsInTheUsersUnit")
    public void aRiseOfSixteenDegreesReadsInTheUsersUnit() throws Exception {
        // the start's weather of home comes in first (a load still under way would answer the worker below)
        LocationSelector home = host.getTemperatureLeapNotifier().getLocation();
        runUntil(() -> home.observer.currentTasks.weather.hasWeather && home.observer.forecastTasks.getHasIntervals());
        // noon of the last day of March: the stand-in's data has 2 °C in Oxford, 18 °C a day later
        setClocks(Instant.parse("2027-03-31T12:00:00Z"));
        // the user turns the temperature change notification on: its check runs as work
        NotificationOptions.setTemperatureLeapEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationOptions.setTemperatureLeapEnabled(true);
        runUntil(() -> shadowOf(notifications).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID);
        assertNotNull(shown);
        // in Fahrenheit, the unit of the app's locale (en_US)
        assertEquals("Temperature will rise by 29°F", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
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
        // the user makes Tokyo (UTC+9) home: 19:00 there
        host.getModel().getLocationModel().setHomeInfo(LocationInfoCollection.requireInfo("gn:1850147"));
        host.getModel().getLocationModel().flushPendingEvent();
        host.getModel().getLocationModel().preloadWeather("#home", "current");
        host.getModel().getLocationModel().preloadWeather("#home", "forecast");
        List<View> cells = new ArrayList<>();
        runUntil(() -> {
            cells.clear();
            Notification n = ForecastNotifier.buildNotification(app);
            // the notification follows the new home
            if (n.contentView != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("Tokyo")) {
                findCells(n.contentView.apply(app, new FrameLayout(app)), cells);
            }
            return cells.size() > 1;
        });
        // the cells step by 2 hours from 8:00 in Tokyo, now (●) is 18:00's: the next reads 8 PM, its weather, and opens it
        View next = cells.get(6);
        assertEquals("8:00", String.valueOf(((TextView) ((View) next.getParent()).findViewById(R.id.time)).getText()));
        assertEquals("46°", String.valueOf(((TextView) ((View) next.getParent()).findViewById(R.id.t)).getText()));
        next.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        ActivityInputParser input = new ActivityInputParser();
        input.parseIntent(opened);
        // Tokyo's local time
        assertEquals(Instant.parse("2026-11-16T20:00:00Z").toEpochMilli(), input.time);
    }
}
