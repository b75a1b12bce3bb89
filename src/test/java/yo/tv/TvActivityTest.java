/*
 * Drives the TV activities under Robolectric with the app's host started by LoadedHost.start(),
 * which every test calls first. The tests cover the root screen's location list, the GL weather
 * view, location search, reordering and removing locations, the settings guided steps and the
 * landscape organizer. Each test builds an activity and then waits with LoadedHost.runUntil for
 * its loads. Tests that render the GL view call GlSurfaces.frame inside the wait so that frames
 * advance. Activity launches and results are passed by hand through
 * shadowOf(...).getNextStartedActivity and receiveResult.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Row;
import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.core.lib.model.server.ServerConfig;
import app.text.field.TextField;
import launcher.GlSurfaces;
import yo.app.R;
import yo.app.AppController;
import yo.host.HostManager;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.tv.landscapes.LandscapeOrganizerBrowseFragment;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;
import yo.tv.landscapes.view.LandscapeCardView;
import yo.tv.settings.MainSettingsFragment;
import yo.tv.settings.TvSettingsActivity;
import yo.tv.settings.UnitSystemFragment;
import yo.tv.settings.UnitsFragment;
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
        // The root fragment lives in the support fragment manager, while the settings and search
        // screens below use the platform FragmentManager.
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // on its first start the TV screen finds its home by the IP address (the stand-in server's London)
        LoadedHost.runUntil(() -> root.getContentFragment() != null && root.getContentFragment().getView() != null
                && host.getModel().getLocationModel().getFixedHomeId() != null);
        // Called only once the content view and the fixed home id exist, before the list is read.
        root.scrollToCurrentLocation();

        LocationListFragment list = (LocationListFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        LocationListAdapter adapter = (LocationListAdapter) list.getLocationList().getAdapter();
        assertEquals(View.VISIBLE, list.getView().getVisibility());
        // Resolves "#home" to a concrete id so it can be compared with the adapter item's id.
        String homeId = host.getModel().getLocationModel().resolveId("#home");
        LocationListAdapter.LocationItem first = adapter.getLocation(0);
        // Position 0 must be the home: both its flag and its id are checked.
        assertTrue(first.home);
        assertEquals(homeId, first.id);
    }

    @Test
    @Config(shadows = app.gl.ShadowGles20.class)
    public void tvShowsTheHomeWeatherAndACityPickedInTheSearch() throws Exception {
        LoadedHost.start();
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
        TvRootFragment root = (TvRootFragment) tv.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // the window's GL view gets its surface and frames: the HUD (its buttons from the UI atlas), then the weather
        View window = tv.get().getWindow().getDecorView();
        // Read through a supplier because the content fragment may not exist yet. It gives null
        // until then, which the wait checks first.
        Supplier<AppController> app = () -> root.getContentFragment() == null ? null : root.getContentFragment().getController();
        LoadedHost.runUntil(() -> {
            // Each poll renders a frame. The temperature stays NaN until the weather has loaded.
            GlSurfaces.frame(window);
            return app.get() != null && app.get().isContentReady() && !Float.isNaN(app.get().getModel().getMomentModel().weather.temperature.getValue());
        });
        assertFalse(Float.isNaN(app.get().getModel().getMomentModel().weather.temperature.getValue()));
        // the location button reads the home's name (the server's: the user has not renamed it)
        TextField label = ReflectionHelpers.getField(app.get().getStageView().view.getSceneController(), "label");
        LoadedHost.runUntil(() -> {
            GlSurfaces.frame(window);
            return "London".equals(label.getText());
        });
        assertEquals("London", label.getText());

        root.openSearch();
        // Robolectric does not start the activity that openSearch asks for, so the test builds
        // TvSearchActivity from that intent.
        Intent intent = shadowOf(tv.get()).getNextStartedActivity();
        ActivityController<TvSearchActivity> controller = Robolectric.buildActivity(TvSearchActivity.class, intent).setup();
        LocationSearchFragment search = (LocationSearchFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_dock);

        // two letters are too few: a hint, and no search
        assertTrue(!search.onQueryTextSubmit("Pa"));
        // A query of two letters is rejected, and the hint under the field is shown.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.search_underline_hint).getVisibility());

        // a city the first start has not cached (Prague is among its demo locations), so its info loads
        assertTrue(search.onQueryTextSubmit("Par"));
        ObjectAdapter results = search.getResultsAdapter();
        // Waits until rows exist and the first header begins with "Paris", since results can
        // arrive before that row leads.
        LoadedHost.runUntil(() -> results.size() > 0 && String.valueOf(((Row) results.get(0)).getHeaderItem().getName()).startsWith("Paris"));
        Row paris = (Row) results.get(0);
        assertEquals("Paris, France", paris.getHeaderItem().getName());

        // the picked city goes back to the TV screen
        OnItemViewClickedListener click = ReflectionHelpers.getField(search, "mOnItemViewClickedListener");
        // The listener comes from the fragment's mOnItemViewClickedListener field by reflection
        // and is called with the row's header item and the row.
        click.onItemClicked(null, paris.getHeaderItem(), null, paris);
        // Picking a city finishes the search with RESULT_OK, the location id and the name as
        // extras.
        LoadedHost.runUntil(() -> controller.get().isFinishing());
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra("extraLocationId").endsWith("2988507"));
        assertEquals("Paris", shadow.getResultIntent().getStringExtra("extraName"));

        // and the TV screen shows it
        shadowOf(tv.get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        // Once the result is handed back, the TV screen switches location; the check matches the
        // id by its ending.
        LoadedHost.runUntil(() -> {
            GlSurfaces.frame(window);
            return app.get().getModel().getLocation().getLocationId().endsWith("2988507");
        });
        assertTrue(app.get().getModel().getLocation().getLocationId().endsWith("2988507"));
    }

    @Test
    public void aLocationMovedDownTakesTheNextSlotAndStaysSelected() throws Exception {
        HostManager host = LoadedHost.start();
        LocationListFragment list = openLocationList(host);
        LocationListAdapter adapter = (LocationListAdapter) list.getLocationList().getAdapter();
        // openLocationList guarantees at least three items, so positions 1 and 2 exist.
        String moved = adapter.getLocation(1).id;
        String next = adapter.getLocation(2).id;
        // Focusing the row's view makes it the target of the location menu, whose down button then
        // swaps it with the next row.
        list.getLocationList().getLayoutManager().findViewByPosition(1).requestFocus();
        LocationMenuView menu = list.getView().findViewById(R.id.navigation_location_menu);
        menu.downButton.performClick();
        assertEquals(next, adapter.getLocation(1).id);
        assertEquals(moved, adapter.getLocation(2).id);
        // The moved location stays the selected one after the swap.
        assertEquals(moved, host.getModel().getLocationModel().getSelectedId());
    }

    @Test
    public void removingTheLastLocationSelectsTheOneBeforeIt() throws Exception {
        HostManager host = LoadedHost.start();
        LocationListFragment list = openLocationList(host);
        LocationListAdapter adapter = (LocationListAdapter) list.getLocationList().getAdapter();
        // last is the final index. After deleting, the item count equals that old index.
        int last = adapter.getItemCount() - 1;
        String previous = adapter.getLocation(last - 1).id;
        list.getLocationList().getLayoutManager().findViewByPosition(last).requestFocus();
        LocationMenuView menu = list.getView().findViewById(R.id.navigation_location_menu);
        // Deletes the focused last location; the selection moves to the one before it.
        menu.deleteBetaButton.performClick();
        assertEquals(last, adapter.getItemCount());
        assertEquals(previous, host.getModel().getLocationModel().getSelectedId());
    }

    /** The TV screen's location list as the user opens it, its items laid out (home and the first start's cities). */
    private static LocationListFragment openLocationList(HostManager host) throws Exception {
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        LoadedHost.runUntil(() -> root.getContentFragment() != null && root.getContentFragment().getView() != null
                && host.getModel().getLocationModel().getFixedHomeId() != null);
        root.scrollToCurrentLocation();
        // Idling the main looper runs the scroll and the list layout, so the callers'
        // findViewByPosition finds views.
        shadowOf(Looper.getMainLooper()).idle();
        LocationListFragment list = (LocationListFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        // Home plus the first start's cities; the move and remove tests need positions 1 and 2.
        assertTrue(list.getLocationList().getAdapter().getItemCount() >= 3);
        return list;
    }

    @Test
    public void settingsAndLandscapesScreensOpen() throws Exception {
        LoadedHost.start();
        ActivityController<TvSettingsActivity> settings = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(settings.get().getFragmentManager());
        assertTrue(step instanceof MainSettingsFragment);
        // The main settings step offers exactly four actions.
        assertEquals(4, step.getActions().size());

        Intent intent = new Intent().putExtra("openEnabled", false).putExtra("extra_landscape_selection_mode", true);
        // the rows are laid out once the showcase has come (a card bound meanwhile runs the queued
        // work, the showcase's arrival among it, in the middle of the layout)
        ActivityController<TvLandscapeOrganizerActivity> landscapes = Robolectric.buildActivity(TvLandscapeOrganizerActivity.class, intent).create().start().resume();
        LandscapeOrganizerBrowseFragment browse = (LandscapeOrganizerBrowseFragment) landscapes.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        LandscapeOrganizerViewModel model = ViewModelProviders.of(landscapes.get()).get(LandscapeOrganizerViewModel.class);
        LoadedHost.runUntil(() -> !model.isShowcaseEmpty());
        landscapes.visible();
        // The adapter can be null or empty until the rows are built, hence both checks.
        LoadedHost.runUntil(() -> browse.getAdapter() != null && browse.getAdapter().size() > 0);
        assertTrue(browse.getAdapter().size() > 0);
        // the cards show their landscapes' names, the app's own and the showcase's
        List<String> titles = new ArrayList<>();
        // Titles are gathered before and after each row selection, so cards laid out as the
        // selection moves are included. A title may appear more than once, which contains()
        // tolerates.
        cardTitles(landscapes.get().getWindow().getDecorView(), titles);
        // the remote goes down the rows to the showcase's
        for (int row = 1; row < browse.getAdapter().size(); row++) {
            // Selects each row without animation, then idles the looper so its cards bind before
            // they are read.
            browse.setSelectedPosition(row, false);
            shadowOf(Looper.getMainLooper()).idle();
            cardTitles(landscapes.get().getWindow().getDecorView(), titles);
        }
        // The collected titles form the failure message, so a failure lists every name found.
        assertTrue(titles.toString(), titles.contains("Village") && titles.contains("Empire State Building"));
    }

    /**
     * Walks the view tree depth first: a LandscapeCardView adds its title and is not descended
     * into, other ViewGroups recurse into each child, and plain views are skipped.
     */
    private static void cardTitles(View view, List<String> titles) {
        if (view instanceof LandscapeCardView) {
            titles.add(((TextView) view.findViewById(R.id.title)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cardTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    @Test
    public void backOnAGuidedStepGoesBackOneStep() throws Exception {
        LoadedHost.start();
        ActivityController<TvSettingsActivity> settings = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        FragmentManager fragments = settings.get().getFragmentManager();
        // Units, then its unit system
        GuidedStepFragment main = GuidedStepFragment.getCurrentGuidedStepFragment(fragments);
        // Action id 2 of the main step opens Units, and Units' first action opens the unit system.
        // executePendingTransactions applies each fragment change at once, so the next lookup sees
        // it.
        main.onGuidedActionClicked(main.findActionById(2));
        fragments.executePendingTransactions();
        GuidedStepFragment units = GuidedStepFragment.getCurrentGuidedStepFragment(fragments);
        assertTrue(units instanceof UnitsFragment);
        units.onGuidedActionClicked(units.getActions().get(0));
        fragments.executePendingTransactions();
        assertTrue(GuidedStepFragment.getCurrentGuidedStepFragment(fragments) instanceof UnitSystemFragment);

        // Back pops one guided step instead of finishing the activity, leaving Units on top.
        settings.get().onBackPressed();
        fragments.executePendingTransactions();
        assertFalse(settings.get().isFinishing());
        assertTrue(GuidedStepFragment.getCurrentGuidedStepFragment(fragments) instanceof UnitsFragment);
    }

    @Test
    public void leavingTheSearchWhileAPickedCityLoadsKeepsTheSearch() throws Exception {
        LoadedHost.start();
        // Opens the search directly, with the location server URL and language as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSearchActivity.class)
                .putExtra("extraLocationServerUrl", ServerConfig.locationServerUrl)
                .putExtra("extraLanguage", "en");
        ActivityController<TvSearchActivity> controller = Robolectric.buildActivity(TvSearchActivity.class, intent).setup();
        LocationSearchFragment search = (LocationSearchFragment) controller.get().getFragmentManager().findFragmentById(R.id.main_dock);
        assertTrue(search.onQueryTextSubmit("Par"));
        ObjectAdapter results = search.getResultsAdapter();
        LoadedHost.runUntil(() -> results.size() > 0 && String.valueOf(((Row) results.get(0)).getHeaderItem().getName()).startsWith("Paris"));
        Row paris = (Row) results.get(0);
        OnItemViewClickedListener click = ReflectionHelpers.getField(search, "mOnItemViewClickedListener");
        click.onItemClicked(null, paris.getHeaderItem(), null, paris);
        // the city's info starts loading, and the user leaves (Android before 9 saves the state before the stop)
        controller.get().getFragmentManager().executePendingTransactions();
        // State is saved between pause and stop, then the activity restarts and resumes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment must remain, the search itself, so nothing the pick added is left
        // in the fragment manager.
        assertEquals(Collections.singletonList(search), controller.get().getFragmentManager().getFragments());
    }
}
