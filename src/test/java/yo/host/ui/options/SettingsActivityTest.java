package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.core.lib.model.server.ServerConfig;
import app.host.BaseActivity;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.units.UnitSystems;
import yo.host.options.OptionsLoadTask;
import yo.host.ui.weather.ForecastItem;
import yo.host.ui.weather.ProviderWeatherItem;
import yo.host.ui.weather.WeatherListAdapter;
import yo.host.ui.weather.map.StationsMapActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.LoadedHost;

/**
 * J6: the settings screen opens, its "Units" entry opens the units screen, a unit system picked
 * there is saved when the screen pauses, the app formats with it, and it is there after a new start.
 * Each other entry of the settings list, and each provider row of the weather screen, opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private String unitsBefore;

    @After
    public void restoreUnits() {
        // the unit system is the process's: the next test finds the one this test found
        if (unitsBefore != null) UnitSystems.setCurrent(unitsBefore);
    }

    @Test
    public void unitsPickedInSettingsAreSavedAndFollowed() throws Exception {
        unitsBefore = UnitSystems.getCurrent().getId();
        LoadedHost.start();
        UnitSystems.setCurrent("us");

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        LoadedHost.runUntil(() -> settings.get().getFragment() != null && settings.get().getFragment().getView() != null);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getFragment();
        assertNotNull(fragment.findPreference("units"));
        fragment.findPreference("units").performClick();
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(UnitsSettingsActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<UnitsSettingsActivity> units = Robolectric.buildActivity(UnitsSettingsActivity.class, started).setup();
        LoadedHost.runUntil(() -> units.get().getFragment() != null && units.get().getFragment().getView() != null);
        PreferenceFragmentCompat unitsFragment = (PreferenceFragmentCompat) units.get().getFragment();
        unitsFragment.findPreference("unit_system").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(1); // metric
        units.pause();

        assertEquals("metric", UnitSystems.getCurrent().getId());
        assertTrue(UnitSystems.format("temperature", 20.0, true).contains("C"));

        // a new start: no unit system in the process yet, the app's options are read again from its file
        File file = new File(Options.getRead().getPath());
        LoadedHost.runUntil(() -> file.exists() && readString(file).contains("\"id\":\"metric\""));
        ReflectionHelpers.setStaticField(UnitSystems.class, "current", null);
        OptionsLoadTask load = new OptionsLoadTask();
        load.start();
        LoadedHost.runUntil(load::isFinished);
        assertEquals("metric", UnitSystems.getCurrent().getId());
    }

    private static String readString(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    @Config(shadows = yo.widget.WidgetsTest.NoWallpaper.class) // the widgets screen's preview reads the wallpaper
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // and fits its clock's texts by measuring them
    public void eachSettingsEntryOpensItsScreen() throws Exception {
        LoadedHost.start();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        LoadedHost.runUntil(() -> settings.get().getFragment() != null && settings.get().getFragment().getView() != null);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getFragment();
        for (String key : new String[]{"notification", "alarm_clock", "wallpaper", "widgets", "advanced", "about", "weather"}) {
            assertTrue(key, fragment.findPreference(key).isVisible());
            fragment.findPreference(key).performClick();
            Activity screen = open(shadowOf(settings.get()).getNextStartedActivity());
            if (key.equals("weather")) {
                // the weather screen's rows open the current, forecast and location providers' screens
                for (int row : new int[]{yo.app.R.id.current_provider_property, yo.app.R.id.forecast_provider_property, yo.app.R.id.location_provider_property}) {
                    screen.findViewById(row).performClick();
                    open(shadowOf(screen).getNextStartedActivity()).finish();
                }
            }
            screen.finish();
        }
    }

    /** The current weather screen: its Retry after a failed load lists the stations near the location with their weather, whose map shows them. */
    @Test
    public void currentWeatherRetryListsTheStationsNearAndOpensTheirMap() throws Exception {
        LoadedHost.start();
        // the weather server can't be reached at first
        String server = ServerConfig.serverUrl;
        ServerConfig.serverUrl = "http://127.0.0.1:1";
        Activity screen = Robolectric.buildActivity(yo.host.ui.weather.CurrentWeatherSettingsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(yo.app.R.id.list);
        WeatherListAdapter rows = (WeatherListAdapter) list.getAdapter();
        IntFunction<List<ForecastItem>> ofType = type -> {
            List<ForecastItem> items = new ArrayList<>();
            for (int i = 0; i < rows.getItemCount(); i++) if (rows.getItemViewType(i) == type) items.add(rows.getItem(i));
            return items;
        };
        // the stations' load ends in the error row, last, with its Retry button
        LoadedHost.runUntil(() -> ofType.apply(4).size() == 1 && list.findViewHolderForAdapterPosition(rows.getItemCount() - 1) != null);
        ServerConfig.serverUrl = server;
        list.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.findViewById(yo.app.R.id.button).performClick();
        // the retry lists the stand-in's stations near the home location (Oxford), nearest first, and no error row
        LoadedHost.runUntil(() -> ofType.apply(1).size() == 2);
        assertEquals(0, ofType.apply(4).size());
        assertEquals("Oxford Kidlington", ((ProviderWeatherItem) ofType.apply(1).get(0)).getTitle());
        assertEquals("Brize Norton", ((ProviderWeatherItem) ofType.apply(1).get(1)).getTitle());
        // each station row, scrolled to, shows its weather's temperature and a supported icon
        list.scrollToPosition(rows.indexOfItem(ofType.apply(1).get(1)));
        IntFunction<String> temperature = i -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(rows.indexOfItem(ofType.apply(1).get(i)));
            return row == null ? "" : String.valueOf(((TextView) row.itemView.findViewById(yo.app.R.id.temperature)).getText());
        };
        LoadedHost.runUntil(() -> !temperature.apply(0).isEmpty() && !temperature.apply(1).isEmpty());
        assertTrue(temperature.apply(0) + ", " + temperature.apply(1), (temperature.apply(0) + "," + temperature.apply(1)).matches("-?\\d+\\D*,-?\\d+\\D*"));
        for (ForecastItem s : ofType.apply(1)) assertTrue(s + " " + ((ProviderWeatherItem) s).getIcon(), ((ProviderWeatherItem) s).getIcon().iconRes != yo.widget.WidgetIconHelper.INSTANCE.getDefaultIconResId() + yo.lib.gl.ui.weather.WeatherIcon.UNSUPPORTED);

        // their header's Map opens their map, where a tap on a station's marker shows it
        ForecastItem header = ofType.apply(5).stream().filter(h -> h.getTag().equals("s")).findFirst().get();
        list.findViewHolderForAdapterPosition(rows.indexOfItem(header)).itemView.findViewById(yo.app.R.id.button).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity map = Robolectric.buildActivity(StationsMapActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(yo.app.R.id.map);
        GoogleMap[] google = new GoogleMap[1];
        fragment.getMapAsync(m -> google[0] = m);
        TextView title = map.findViewById(yo.app.R.id.title);
        LoadedHost.runUntil(() -> google[0] != null && map.findViewById(yo.app.R.id.progress).getVisibility() == View.GONE);
        Point marker = google[0].getProjection().toScreenLocation(new LatLng(51.84, -1.32));
        long t = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, marker.x, marker.y - 4, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, marker.x, marker.y - 4, 0));
        LoadedHost.runUntil(() -> title.getText().length() > 0);
        assertEquals("Oxford Kidlington (METAR)", title.getText().toString());
        // its panel shows the station's weather (temperature · age) once it has loaded
        ViewGroup weather = map.findViewById(yo.app.R.id.weather_fragment);
        LoadedHost.runUntil(() -> weather.getChildCount() > 0 && ((TextView) weather.getChildAt(0)).getText().length() > 0);
        String panel = weather.getChildCount() > 0 ? ((TextView) weather.getChildAt(0)).getText().toString() : "";
        assertTrue(panel, panel.matches("-?\\d+\\D* · .+"));
    }

    /** The location's weather screen, turned: Android makes its fragment again, and it shows. */
    @Test
    public void locationWeatherScreenComesBackAfterATurn() throws Exception {
        LoadedHost.start();
        ActivityController<LocationWeatherSettingsActivity> screen = Robolectric.buildActivity(LocationWeatherSettingsActivity.class).setup();
        LoadedHost.runUntil(() -> screen.get().getFragment() != null && screen.get().getFragment().getView() != null);
        screen.recreate();
        LoadedHost.runUntil(() -> screen.get().findViewById(yo.app.R.id.weatherList) != null);
        assertNotNull(screen.get().findViewById(yo.app.R.id.weatherList));
    }

    /** Starts the screen as Android would and waits until its view (and its fragment's) is there. */
    private static Activity open(Intent started) throws Exception {
        assertNotNull(started);
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        BaseActivity<?> screen = (BaseActivity<?>) Robolectric.buildActivity(cls, started).setup().get();
        java.util.function.BooleanSupplier opened = () -> ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0
                && (screen.getFragment() == null || screen.getFragment().getView() != null);
        LoadedHost.runUntil(opened);
        assertTrue(cls.getSimpleName(), opened.getAsBoolean());
        return screen;
    }
}
