package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.core.lib.model.server.ServerConfig;
import yo.app.R;
import yo.host.HostManager;
import yo.tv.landscapes.LandscapeOrganizerBrowseFragment;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;
import yo.tv.settings.MainSettingsFragment;
import yo.tv.settings.TvSettingsActivity;
import yo.wallpaper.LoadedHost;

/**
 * J11: the TV screens as the TV launcher and the app's own buttons open them.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    @Test
    public void tvActivityOpensWithTheLocationListHomeFirst() throws Exception {
        HostManager host = LoadedHost.start();
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // on its first start the TV screen finds its home by the IP address (the stand-in server's London)
        LoadedHost.runUntil(() -> root.getContentFragment() != null && root.getContentFragment().getView() != null
                && host.getModel().getLocationModel().getFixedHomeId() != null);
        root.scrollToCurrentLocation();

        LocationListFragment list = (LocationListFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        LocationListAdapter adapter = (LocationListAdapter) list.getLocationList().getAdapter();
        assertEquals(View.VISIBLE, list.getView().getVisibility());
        String homeId = host.getModel().getLocationModel().resolveId("#home");
        LocationListAdapter.LocationItem first = adapter.getLocation(0);
        assertTrue(first.home);
        assertEquals(homeId, first.id);
    }

    @Test
    public void searchFindsACityAndAnswersWithIt() throws Exception {
        LoadedHost.start();
        Intent intent = new Intent().putExtra("extraLocationServerUrl", ServerConfig.locationServerUrl).putExtra("extraLanguage", "en");
        ActivityController<TvSearchActivity> controller = Robolectric.buildActivity(TvSearchActivity.class, intent).setup();
        LocationSearchFragment search = (LocationSearchFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_dock);

        // two letters are too few: a hint, and no search
        assertTrue(!search.onQueryTextSubmit("Pr"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.search_underline_hint).getVisibility());

        assertTrue(search.onQueryTextSubmit("Pra"));
        ObjectAdapter results = search.getResultsAdapter();
        LoadedHost.runUntil(() -> results.size() > 0 && String.valueOf(((Row) results.get(0)).getHeaderItem().getName()).startsWith("Prague"));
        Row prague = (Row) results.get(0);
        assertEquals("Prague, Czechia", prague.getHeaderItem().getName());

        // the picked city goes back to the TV screen
        OnItemViewClickedListener click = ReflectionHelpers.getField(search, "mOnItemViewClickedListener");
        click.onItemClicked(null, prague.getHeaderItem(), null, prague);
        LoadedHost.runUntil(() -> controller.get().isFinishing());
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra("extraLocationId").endsWith("3067696"));
        assertEquals("Prague", shadow.getResultIntent().getStringExtra("extraName"));
    }

    @Test
    public void settingsAndLandscapesScreensOpen() throws Exception {
        LoadedHost.start();
        ActivityController<TvSettingsActivity> settings = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(settings.get().getFragmentManager());
        assertTrue(step instanceof MainSettingsFragment);
        assertEquals(4, step.getActions().size());

        Intent intent = new Intent().putExtra("openEnabled", false).putExtra("extra_landscape_selection_mode", true);
        ActivityController<TvLandscapeOrganizerActivity> landscapes = Robolectric.buildActivity(TvLandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerBrowseFragment browse = (LandscapeOrganizerBrowseFragment) landscapes.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        LoadedHost.runUntil(() -> browse.getAdapter() != null && browse.getAdapter().size() > 0);
        assertTrue(browse.getAdapter().size() > 0);
    }
}
