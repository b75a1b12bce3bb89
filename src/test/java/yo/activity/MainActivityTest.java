package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.landscape.station.TrainTrackPart;
import app.text.field.TextField;
import rs.lib.gl.button.Control;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.units.UnitSystems;
import yo.app.AppController;
import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.location.LocationPickerActivity;
import yo.host.ui.location.organizer.view.LocationListItem;
import yo.host.ui.options.SettingsActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

/** J1: the launcher's plain start opens the home location: its name in the header and its temperature on the stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = app.gl.ShadowGles20.class)
public class MainActivityTest {
    private ActivityController<MainActivity> activity;

    @After
    public void finish() {
        MainScreen.finish(activity);
    }

    private static void collectTexts(DisplayObject object, List<String> texts) {
        if (object instanceof TextField && object.isVisible()) {
            texts.add(((TextField) object).getText());
        }
        if (object instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) object).getChildren()) {
                collectTexts(child, texts);
            }
        }
    }

    @Test
    public void plainStartShowsTheHomeLocationAndItsTemperature() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = MainScreen.launch(launch);
        AppController app = MainScreen.app(activity);
        assertNotNull(app);
        assertTrue(app.isContentReady());
        // the landscape's texts (the station's label) are written in the skin's fonts
        assertEquals(app.getStageView().getRootView().getDisplayController().getTheme().getMediumFontStyle(), app.getStageView().view.yostage.mediumFontStyle);

        String resolvedId = app.getModel().getLocation().getResolvedId();
        LocationInfo home = LocationInfoCollection.requireInfo(resolvedId);
        MainScreen.runUntil(() -> !Float.isNaN(app.getModel().getMomentModel().weather.temperature.getValue()));
        float temperature = app.getModel().getMomentModel().weather.temperature.getValue();
        assertFalse(Float.isNaN(temperature));

        List<String> texts = new ArrayList<>();
        collectTexts(app.getStageView().getRootView(), texts);
        assertTrue(texts + " has " + home.getNameOrServerName(), texts.contains(home.getNameOrServerName()));
        // as the app writes it, in its current unit system
        String shown = UnitSystems.format("temperature", temperature, false);
        assertTrue(texts + " has " + shown + "°", texts.contains(shown + "°"));
    }

    static String stageLandscapeId(AppController app) {
        return MainScreen.onGlThread(() -> app.getStageView().view.yostage.getLandscape().info.getId());
    }

    /** J6: the menu's Settings opens the settings screen over the stage, which goes on when it closes. */
    @Test
    public void menuOpensSettings() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        shadowOf(activity.get()).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(app.isNativeWindowOpen());
        shadowOf(activity.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(app.isNativeWindowOpen());
    }

    /**
     * J4: the landscape chosen in the organizer (its answer to the main screen) shows on the stage: Airport, a
     * built-in landscape whose drawings come from the app's server, with its parts on them; Station with its trains; "Random" shows the random
     * landscape's current one, a server landscape, loaded from the landscape server.
     */
    @Test
    public void landscapeChosenInTheOrganizerShows() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        shadowOf(activity.get()).clickMenuItem(R.id.landscapes);
        Intent organizer = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        String homeLandscape = organizer.getStringExtra("selectedLandscapeId");
        String airport = "com.yowindow.airport";
        shadowOf(activity.get()).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", airport));
        MainScreen.runUntil(() -> airport.equals(stageLandscapeId(app))
                && !MainScreen.onGlThread(() -> app.getStageView().view.yostage.getLandscape().isSeasonLoading()));
        assertEquals(airport, stageLandscapeId(app));
        // Station: its trains run on the stage's ticker (the next one made due now, if none runs yet)
        String station = "com.yowindow.station";
        shadowOf(activity.get()).clickMenuItem(R.id.landscapes);
        organizer = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", station));
        Supplier<TrainTrackPart> track = () -> MainScreen.onGlThread(() -> ReflectionHelpers.getField(app.getStageView().view.yostage.getLandscape(), "trainTrack"));
        MainScreen.runUntil(() -> station.equals(stageLandscapeId(app)) && (track.get().getCurrentTrain() != null || track.get().getNextTrainTime() != -1));
        TrainTrackPart trains = track.get();
        MainScreen.onGlThread(() -> {
            trains.setNextTrainTime(Math.min(trains.getNextTrainTime(), 1));
            return null;
        });
        MainScreen.runUntil(() -> trains.getCurrentTrain() != null);
        assertNotNull(trains.getCurrentTrain());
        shadowOf(activity.get()).clickMenuItem(R.id.landscapes);
        organizer = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "#random"));
        String random = HostManager.getInstance().getSessionHelper().getRandomLocations().getCurrentId();
        MainScreen.runUntil(() -> random.equals(stageLandscapeId(app)));
        assertEquals(random, stageLandscapeId(app));
        // home's landscape as it was, for the next tests (the app's storage stays between them)
        app.getModel().getLocation().applyLandscapeId(homeLandscape);
        MainScreen.runUntil(() -> homeLandscape.equals(stageLandscapeId(app)));
    }

    /** J8: a forecast notification's time cell tapped while the main screen is open moves the screen to the cell's time; its now cell, back to live. */
    @Test
    public void aNotificationTimeCellMovesTheOpenScreenToItsTime() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        Moment moment = MainScreen.app(activity).getModel().getMomentModel().moment;
        long evening = moment.getLocalDayStart() + 18 * Clock.HOUR_MS;
        // the cell's intent (ForecastNotifier's), as its proxy hands it to the open screen
        activity.newIntent(ProxyIntents.createLocationIntent(activity.get(), "#home", null, Clock.formatGmt(evening)));
        MainScreen.runUntil(() -> !moment.isLive());
        assertEquals(evening, moment.getLocalTimeMs());
        // the now cell's intent (no time) brings it back to live, as a start with it opens
        activity.newIntent(ProxyIntents.createLocationIntent(activity.get(), "#home", null, null));
        MainScreen.runUntil(moment::isLive);
        assertTrue(moment.isLive());
    }

    /**
     * Oxford, a built-in place written with +1:00, opened in December: its weather brings the location server's digest of
     * the place, which differs, so its info is downloaded again and the screen shows Oxford's own time (GMT).
     */
    @Test
    public void aBuiltInPlaceShowsItsOwnTimeOnceItsWeatherBringsANewDigest() throws Exception {
        launcher.WorkDevice.prepare(org.robolectric.RuntimeEnvironment.getApplication());
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN), java.time.Instant.parse("2026-12-15T12:00:00Z").toEpochMilli());
        activity.newIntent(ProxyIntents.createLocationIntent(activity.get(), "gn:2640729", null, null));
        Moment moment = MainScreen.app(activity).getModel().getMomentModel().moment;
        MainScreen.runUntil(() -> "gn:2640729".equals(MainScreen.app(activity).getModel().getLocation().getResolvedId()) && moment.getTimeZone() == 0);
        assertEquals(0f, moment.getTimeZone(), 0f);
        assertEquals(Clock.now() / 60000, moment.getLocalTimeMs() / 60000);
    }

    /** A city picked as the user does: searched in the location picker the main screen opens, its answer back. */
    @SuppressWarnings("unchecked")
    private void pick(String name) throws Exception {
        ((MainFragment) activity.get().getFragment()).openLocationSearch();
        Intent intent = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, intent).setup().get();
        MainScreen.runUntil(() -> picker.getFragment().getView() != null);
        List<LocationListItem>[] found = new List[1];
        picker.getFragment().getViewModel().getSearchResults().addListener(value -> found[0] = (List<LocationListItem>) value);
        picker.getFragment().getViewModel().onSearchQuery(name);
        MainScreen.runUntil(() -> found[0] != null);
        for (LocationListItem item : found[0]) {
            if (name.equals(item.getName())) picker.getFragment().getViewModel().onItemClick(item);
        }
        MainScreen.runUntil(picker::isFinishing);
        shadowOf(activity.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Once New York's server landscape has loaded, the screen follows the next place picked: Paris in the header, its
     * forecast in the tiles (New York's differ), and no status left shown (as "No weather") over its weather.
     */
    @Test
    public void thePlacePickedAfterAServerLandscapeLoadsShows() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        YoStage stage = app.getStageView().view.yostage;
        DayTile tile = (DayTile) app.getStageView().view.getForecastPanelController().requestView().getTileContainer().getChildAt(1);
        String london = tile.getTemperatureLabel().getText();
        pick("New York");
        MainScreen.runUntil(() -> !london.equals(tile.getTemperatureLabel().getText())
                && MainScreen.onGlThread(() -> stage.getLandscape().info.getId().endsWith("/640") && stage.getLandscape().getContentTask().isFinished()));
        String newYork = tile.getTemperatureLabel().getText();
        pick("Paris");
        WeatherStatePanel status = app.getStageView().view.getInfoFlowController().getView();
        List<String> texts = new ArrayList<>();
        MainScreen.runUntil(() -> {
            texts.clear();
            collectTexts(app.getStageView().getRootView(), texts);
            return texts.contains("Paris") && !newYork.equals(tile.getTemperatureLabel().getText()) && status.getAlpha() == 0;
        });
        assertTrue(texts + " has Paris", texts.contains("Paris"));
        assertFalse(newYork.equals(tile.getTemperatureLabel().getText()));
        assertEquals(0f, status.getAlpha(), 0f);
    }

    /** J16: a "sale" push shows the sale offer (this edition's billing offers no direct purchase). */
    @Test
    public void salePushShowsTheOffer() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN).putExtra(NotificationExtras.ID_EXTRA, "sale"));
        MainScreen.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView sale = ShadowDialog.getLatestDialog().findViewById(R.id.sale);
        assertTrue(sale.getText().toString().startsWith("Sale!"));
        // its picture comes from the app's server (the stand-in), in place of the app icon shown meanwhile
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.image);
        Bitmap icon = ((BitmapDrawable) activity.get().getDrawable(R.drawable.ic_yowindow)).getBitmap();
        MainScreen.runUntil(() -> !((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(icon));
        assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(icon));
    }

    /** J2: the header's refresh asks the server for the current weather and the forecast again. */
    @Test
    public void refreshLoadsCurrentWeatherAndForecastFromTheServer() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        AppController app = MainScreen.app(activity);
        LocationWeatherLoader weather = app.getModel().getLocation().observer;
        // the wait screen covers the stage (and takes its taps) until it has faded out
        MainScreen.runUntil(() -> weather.currentWeather.timestamp != 0 && weather.forecastWeather.getLastLoadTimeValue() != 0
                && !MainScreen.onGlThread(() -> app.getStageView().waitScreen.isVisible()));
        long current = weather.currentWeather.timestamp;
        long forecast = weather.forecastWeather.getLastLoadTimeValue();
        // the server's download times are whole seconds
        Thread.sleep(1100);

        Control refresh = app.getStageView().view.getRefreshSwitchController().button;
        MainScreen.tap(refresh, refresh.getWidth() / 2, refresh.getHeight() / 2);
        MainScreen.runUntil(() -> weather.currentWeather.timestamp > current && weather.forecastWeather.getLastLoadTimeValue() > forecast);
        assertTrue("current weather downloaded again", weather.currentWeather.timestamp > current);
        assertTrue("forecast downloaded again", weather.forecastWeather.getLastLoadTimeValue() > forecast);
    }

    /** The store shots' save, which writes to the public Downloads folder, asks the user for the storage permission. */
    @Test
    public void aStoreShotAsksForTheStoragePermission() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        MainScreen.app(activity).getSplashController().requestPermissionAndSave("store_shots/en/p1.png");
        String[] asked = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
    }

    /** Closing the main screen takes its GL stage apart on the main thread, which the GL thread has handed over. */
    @Test
    public void closingTheMainScreenReportsNoThreadMismatch() throws Exception {
        activity = MainScreen.launch(new Intent(Intent.ACTION_MAIN));
        ShadowLog.clear();
        activity.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.throwable != null && String.valueOf(item.throwable.getMessage()).startsWith("Thread mismatch"));
        }
    }
}
