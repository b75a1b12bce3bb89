package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;

import androidx.preference.PreferenceFragmentCompat;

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

import app.host.BaseActivity;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.units.UnitSystems;
import yo.host.options.OptionsLoadTask;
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

    @Test
    public void currentWeatherStationsRetryLeavesOneErrorRow() throws Exception {
        LoadedHost.start();
        Activity screen = Robolectric.buildActivity(yo.host.ui.weather.CurrentWeatherSettingsActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(yo.app.R.id.list);
        java.util.function.IntSupplier last = () -> list.getAdapter().getItemCount() - 1;
        java.util.function.IntSupplier errorRows = () -> {
            int n = 0;
            for (int i = 0; i <= last.getAsInt(); i++) n += list.getAdapter().getItemViewType(i) == 4 ? 1 : 0;
            return n;
        };
        // the stand-in server has no stations: their load ends in the error row, last, with its Retry button
        LoadedHost.runUntil(() -> errorRows.getAsInt() == 1 && list.findViewHolderForAdapterPosition(last.getAsInt()) != null);
        list.findViewHolderForAdapterPosition(last.getAsInt()).itemView.findViewById(yo.app.R.id.button).performClick();
        // the retry shows the loading row, and the load's end the error row again
        LoadedHost.runUntil(() -> list.getAdapter().getItemViewType(last.getAsInt()) == 4);
        assertEquals(1, errorRows.getAsInt());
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
