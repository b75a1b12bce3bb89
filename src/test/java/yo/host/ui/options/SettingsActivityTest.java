package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.units.UnitSystems;
import yo.wallpaper.LoadedHost;

/**
 * J6: the settings screen opens, its "Units" entry opens the units screen, a unit system picked
 * there is saved when the screen pauses and the app formats with it.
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
    }
}
