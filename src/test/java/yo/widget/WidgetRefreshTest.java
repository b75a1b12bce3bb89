/*
 * Tests the inspector widget's refresh button. options.json is written with the URL of a server
 * started by the test, the host is loaded, and a widget is placed through Robolectric's
 * AppWidgetManager shadow. The test waits until the widget's controller exists, its location has
 * weather and its refresh button has a click listener. It then moves the clock an hour ahead and
 * clicks. Progress is read only from the refresh icon's alpha: 255 before the click, 51 while the
 * reload runs, and 255 again after it.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import rs.lib.mp.time.Clock;
import yo.app.R;
import yo.host.HostManager;
import yo.widget.inspector.InspectorWidgetProvider;

/**
 * J7: the refresh button of a placed widget reloads its weather: the widget dims its refresh icon
 * while the reload runs and shows it again when the reload is done.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    /**
     * Polls done up to 500 times. Each pass sleeps 20 ms so background threads can run, then
     * advances the main looper by 50 ms, giving about 10 s of wall-clock time at most. It returns
     * without failing, so the assertion after each call is what reports a timeout.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Reads the alpha of the refresh icon in the widget's current view, the only signal the test
     * uses for reload progress.
     */
    private static int refreshAlpha(ShadowAppWidgetManager widgets, int widgetId) {
        return ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.iv_refresh)).getImageAlpha();
    }

    @After
    public void realTime() {
        // The clock offset is global, so resetting it stops the hour added below from reaching
        // later tests.
        Clock.setOffsetMillis(0);
    }

    @Test
    @Config(instrumentedPackages = "process.widgets.refreshButtonReloadsTheWeather") // a sandbox of its own, as WidgetsTest's
    public void refreshButtonReloadsTheWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String serverUrl = server.StandInServer.start().baseUrl;
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "options.json"))) {
            out.write("{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
        }
        HostManager host = HostManager.getInstance();
        host.requestLoad();
        runUntil(host::isLoaded);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        runUntil(() -> host.getWidgetHelper().getController(widgetId) != null
                && host.getWidgetHelper().getController(widgetId).getLocation().getData().weather.hasWeather
                && widgets.getViewFor(widgetId).findViewById(R.id.btn_refresh).hasOnClickListeners());
        assertEquals("the refresh icon is shown in full", 255, refreshAlpha(widgets, widgetId));

        // an hour on, the weather the widget shows is out of date
        Clock.setOffsetMillis(Clock.now() + 3600_000L);
        widgets.getViewFor(widgetId).findViewById(R.id.btn_refresh).performClick();
        // Waiting for the dimmed value first proves the reload was seen in progress, not only
        // finished.
        runUntil(() -> refreshAlpha(widgets, widgetId) == 51);
        assertEquals("the widget shows it is refreshing", 51, refreshAlpha(widgets, widgetId));
        runUntil(() -> refreshAlpha(widgets, widgetId) == 255);
        assertEquals("the reload is done", 255, refreshAlpha(widgets, widgetId));
        assertTrue(host.getWidgetHelper().getController(widgetId).getLocation().getData().weather.hasWeather);
    }
}
