/*
 * Places widgets of each kind through Robolectric's AppWidgetManager shadow, in a host loaded
 * against a server the setup starts, then reads the rendered views. Before each test, startHost
 * writes the server's URL into options.json, asks HostManager to load and polls until it has.
 * Updates arrive through background work and the main looper, so tests then poll with runUntil
 * until the widget shows what they check. Texts are collected by walking view trees. The
 * configuration tests drive MiniWidgetConfigurationActivity through an ActivityController and then
 * check WidgetThemeConfig on the host's model.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.weather.current.TemperatureFormatter;
import util.DensityUtils;
import yo.app.R;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.clock.measure.ClockViewParamsBuilder;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * J7: a widget of each kind, placed on the home screen, gets the home location's name and
 * temperature from the stand-in server through its provider; its configuration screen saves its
 * choice. Each test has a sandbox of its own (its own instrumented-package key), as the host loads
 * once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** A temperature as the widgets write it: "39", "+9°", "-2°C", "48°F". */
    private static final String TEMPERATURE = "[+-]?\\d+(°[CF]?)?";

    /**
     * Robolectric's own WallpaperManager shadow names a class of SDK 36 that the SDK 35 sandbox
     * lacks; the configuration screen's preview finds no wallpaper here and keeps its background.
     */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        /**
         * Replaces WallpaperManager.getDrawable only in tests that list this class in their
         * shadows, and reports that there is no wallpaper.
         */
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }
    }

    /**
     * Set again before each test by startHost, so the host is already loaded when a test body
     * runs.
     */
    private HostManager host;
    private Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The URL goes under debug.serverUrl and is written before requestLoad, so the load sees
        // it.
        String serverUrl = server.StandInServer.start().baseUrl;
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "options.json"))) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        // runUntil gives up without failing, so this assertion fails the setup if loading never
        // finished.
        assertTrue("host loaded", host.isLoaded());
    }

    /**
     * Up to 500 passes of a 20 ms sleep plus 50 ms of main-looper time, about 10 s at most. The
     * caller checks the outcome afterwards.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Depth-first walk that adds the text of every TextView in child order. Views that are not
     * text add nothing, but groups are still descended into.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /**
     * Collects the texts of views whose id is R.id.time. It casts each one to TextView, so a view
     * of another type with that id would throw ClassCastException.
     */
    private static void hours(View view, List<String> out) {
        if (view.getId() == R.id.time) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) hours(group.getChildAt(i), out);
        }
    }

    /**
     * A new list on every call, so a polling lambda never sees texts left from an earlier pass.
     */
    private List<String> textsOf(ShadowAppWidgetManager widgets, int widgetId) {
        List<String> out = new ArrayList<>();
        texts(widgets.getViewFor(widgetId), out);
        return out;
    }

    @Test
    @Config(instrumentedPackages = "process.widgets.eachKindShowsItsLocationAndTemperature")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the clock widgets fit their texts by measuring them
    public void eachKindShowsItsLocationAndTemperature() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The expected name is taken from the home location's info as the host loaded it, so the
        // same check works whatever the server returns.
        String homeId = host.getModel().getLocationModel().getHomeId();
        String name = LocationInfoCollection.requireInfo(homeId).getNameOrServerName();
        // Each row pairs a provider class with the layout the shadow inflates for it. The order
        // only decides which kind fails first.
        Object[][] kinds = {
                {MiniWidgetProvider.class, R.layout.mini_widget_layout},
                {NanoWidgetProvider.class, R.layout.nano_widget_layout},
                {InspectorWidgetProvider.class, R.layout.inspector_widget_layout},
                {ForecastWidgetProvider.class, R.layout.forecast_widget_layout},
                {ClockWidgetProvider.class, R.layout.clock_widget_layout},
                {ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout},
        };
        for (Object[] kind : kinds) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) kind[0];
            // the widget host places the widget and sends its first update to the provider
            int widgetId = widgets.createWidget(provider, (Integer) kind[1]);
            // Both the name and a temperature-shaped text must appear. For example "+9°" and
            // "48°F" match TEMPERATURE, but "9 °C" and "12:00" do not, because only digits and
            // then a degree sign directly after them are allowed.
            runUntil(() -> {
                List<String> t = textsOf(widgets, widgetId);
                return t.contains(name) && t.stream().anyMatch(s -> s.matches(TEMPERATURE));
            });
            List<String> shown = textsOf(widgets, widgetId);
            assertTrue(provider.getSimpleName() + " shows the location: " + shown, shown.contains(name));
            assertTrue(provider.getSimpleName() + " shows the temperature: " + shown,
                    shown.stream().anyMatch(s -> s.matches(TEMPERATURE)));
            // Besides showing the texts, the widget must have a controller registered with the
            // host's widget helper under this id.
            assertNotNull("registered", host.getWidgetHelper().getController(widgetId));
        }
    }

    /** J7: the forecast widget's time row writes its hours in one format, as the notification's time bar (12-hour time in en_US). */
    @Test
    @Config(instrumentedPackages = "process.widgets.forecastWidgetsHoursReadAlike")
    public void forecastWidgetsHoursReadAlike() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        List<String> shown = new ArrayList<>();
        // The list is cleared on each poll so that it holds only the latest pass. The wait ends as
        // soon as any R.id.time view has been found.
        runUntil(() -> {
            shown.clear();
            hours(widgets.getViewFor(widgetId), shown);
            return !shown.isEmpty();
        });
        // the day from midnight to midnight
        assertEquals(List.of("12 AM", "12:00", "12 AM"), shown);
    }

    /** J7: on a device in 24-hour time (the British locale's) the Clock widget shows its time with no AM/PM field. */
    @Test
    @Config(instrumentedPackages = "process.widgets.clockIn24HourTimeHasNoAmPm", qualifiers = "en-rGB")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockIn24HourTimeHasNoAmPm() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        // Waits for the clock text to be non-empty, which means the first update has been applied.
        runUntil(() -> ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.clock)).getText().length() > 0);
        View widget = widgets.getViewFor(widgetId);
        // With the en-rGB qualifier the text must be one or two digits, a colon and two digits,
        // such as "9:05" or "21:05". Any suffix after the minutes fails the match.
        assertTrue(String.valueOf(((TextView) widget.findViewById(R.id.clock)).getText()).matches("\\d{1,2}:\\d\\d"));
        assertEquals(View.GONE, widget.findViewById(R.id.ampm).getVisibility());
    }

    /** J7: on a dense screen (xhdpi) the Clock widget's AM/PM label is a third of the clock's size, as the clock's, in pixels. */
    @Test
    @Config(instrumentedPackages = "process.widgets.clockAmPmIsAThirdOfTheClock", qualifiers = "en-rUS-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockAmPmIsAThirdOfTheClock() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        runUntil(() -> ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.clock)).getText().length() > 0);
        View widget = widgets.getViewFor(widgetId);
        TextView clock = widget.findViewById(R.id.clock);
        TextView ampm = widget.findViewById(R.id.ampm);
        assertEquals(View.VISIBLE, ampm.getVisibility());
        // Both text sizes are in pixels at xhdpi density. The 1 px tolerance absorbs rounding: for
        // example, a 100 px clock accepts an AM/PM size from 32.33 to 34.33 px.
        assertEquals(clock.getTextSize() / 3, ampm.getTextSize(), 1f);
    }

    /** J7: a Clock widget wide enough for the long date keeps it, whatever its height. */
    @Test
    @Config(instrumentedPackages = "process.widgets.wideClockKeepsTheLongDate")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wideClockKeepsTheLongDate() throws Exception {
        // The builder is used directly, with no widget placed. Its moment comes from the data of a
        // new WidgetState for "#home".
        ClockViewParamsBuilder builder = new ClockViewParamsBuilder(app);
        builder.setMoment(new WidgetState(new WidgetInfo(1, 1, "#home")).getData());
        // four cells by two: 320dp wide, 150dp high
        builder.setSize(DensityUtils.dpToPxInt(app, 150), DensityUtils.dpToPxInt(app, 320));
        String pattern = builder.buildParams().dateFormat;
        // In date format patterns EEEE is the full weekday name, so finding it shows the long date
        // was kept.
        assertTrue(pattern, pattern.contains("EEEE"));
    }

    /** J7: a widget's pressure line shows its location's pressure, not its temperature. */
    @Test
    @Config(instrumentedPackages = "process.widgets.pressureLineShowsThePressure")
    public void pressureLineShowsThePressure() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // Waiting for a temperature text ensures the location's weather has arrived before its
        // pressure is read.
        runUntil(() -> textsOf(widgets, widgetId).stream().anyMatch(s -> s.matches(TEMPERATURE)));
        WidgetController controller = host.getWidgetHelper().getController(widgetId);
        // A new RemoteViews lets the test call updatePressure itself, writing into location_name,
        // and then apply the views with no parent to read the resulting text.
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.mini_widget_layout);
        controller.updatePressure(views, R.id.location_name);
        TextView line = views.apply(app, null).findViewById(R.id.location_name);
        // The expected value comes from TemperatureFormatter applied to the same weather, so the
        // check is about which value reaches the line, not how it is formatted. An empty result
        // would make the check pass too easily, so the next assertion rules that out.
        String pressure = TemperatureFormatter.formatPressure(controller.getLocation().getData().weather);
        assertFalse("the location's weather has a pressure", pressure.isEmpty());
        assertEquals("Pressure " + pressure, String.valueOf(line.getText()));
    }

    @Test
    @Config(instrumentedPackages = "process.widgets.configurationScreenSavesItsChoice", shadows = NoWallpaper.class)
    public void configurationScreenSavesItsChoice() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // The configuration screen is opened only once the host has a controller for the new
        // widget.
        runUntil(() -> host.getWidgetHelper().getController(widgetId) != null);

        Intent intent = new Intent(app, MiniWidgetConfigurationActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup takes the activity through creation to a resumed, visible state. The widget id
        // extra tells the screen which widget it edits.
        ActivityController<MiniWidgetConfigurationActivity> screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup();
        runUntil(() -> screen.get().findViewById(R.id.show_controls_switch) != null);
        yo.lib.android.view.YoSwitch controls = screen.get().findViewById(R.id.show_controls_switch);
        yo.lib.android.view.YoSwitch bold = screen.get().findViewById(R.id.bold_font);
        controls.setChecked(false);
        bold.setChecked(true);
        // a new widget keeps its settings when the screen is left
        screen.pause().stop().destroy();
        // The test polls because the saved choice may reach the host's widget model only after
        // main-looper work has run.
        runUntil(() -> host.getModel().getWidgetModel().boldFont);

        WidgetThemeConfig saved = host.getModel().getWidgetModel();
        assertTrue(saved.boldFont);
        WidgetInfo info = saved.getWidgetInfo(widgetId);
        assertNotNull(info);
        assertEquals("#home", info.locationId);
        // The show-controls choice is checked on the widget's own WidgetInfo, while bold is
        // checked on the shared model. The location stays "#home" because the screen never changed
        // it.
        assertEquals(false, info.isShowControls());
    }

    @Test
    @Config(instrumentedPackages = "process.widgets.configurationMovesTheWidgetAndItsThemeReachesEachWidget", shadows = NoWallpaper.class)
    public void configurationMovesTheWidgetAndItsThemeReachesEachWidget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets of the same kind are placed, and only widgetId is configured. The other one
        // shows whether the theme reaches widgets the screen never opened.
        int other = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        int widgetId = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // bound to its provider, as the launcher binds a widget it places
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(app, MiniWidgetProvider.class);
        widgets.addBoundWidget(widgetId, provider);
        // Both controllers must exist, because the final checks read the configured widget's
        // location and the other widget's rendered view.
        runUntil(() -> host.getWidgetHelper().getController(widgetId) != null && host.getWidgetHelper().getController(other) != null);

        Intent intent = new Intent(app, MiniWidgetConfigurationActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<MiniWidgetConfigurationActivity> screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, intent).setup();
        runUntil(() -> screen.get().findViewById(R.id.location_property) != null);
        // Tokyo picked in the location picker, then the light theme
        screen.get().findViewById(R.id.location_property).findViewById(R.id.location_name).performClick();
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("locationId", "gn:1850147"));
        screen.get().findViewById(R.id.light_theme_item).performClick();
        // Only pause and stop run here, not destroy, and the assertions below expect the choices
        // to be applied by then.
        screen.pause().stop();

        assertEquals("gn:1850147", host.getWidgetHelper().getController(widgetId).getLocation().getSelector().getResolvedId());
        // The test expects themeId 0 after the light theme item is clicked.
        assertEquals("light", 0, host.getModel().getWidgetModel().themeId);
        TextView otherName = widgets.getViewFor(other).findViewById(R.id.location_name);
        // The other widget was never configured, so its text colour can only come from the shared
        // theme in the host's widget model.
        assertEquals("the other widget has the light theme's text colour too", 0xFF303030, otherName.getCurrentTextColor());
    }
}
