package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import rs.lib.mp.deferred.ControllerRegistry;
import yo.app.R;
import yo.host.HostManager;
import yo.host.ui.location.organizer.LocationSearchViewModel;
import yo.host.ui.location.organizer.view.LocationListItem;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.mp.model.location.LocationManager2;
import yo.wallpaper.LoadedHost;

/**
 * J3: the location picker as the main screen opens it (no extras): a city is searched on the
 * stand-in server, picked (it joins the recent locations and goes back as the result); its
 * properties screen opens and makes it home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerActivityTest {
    @Test
    public void searchPickOpenPropertiesAndSetHome() throws Exception {
        HostManager host = LoadedHost.start();
        LocationManager2 locations = host.getModel().getLocationModel();

        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        LocationSearchViewModel search = picker.get().getFragment().getViewModel();
        Object[] found = new Object[1];
        search.getSearchResults().addListener(value -> found[0] = value);

        // fewer than three letters do not search
        search.onSearchQuery("Pr");
        LoadedHost.runUntil(() -> false);
        assertEquals(null, found[0]);

        search.onSearchQuery("Pra");
        LoadedHost.runUntil(() -> found[0] != null);
        @SuppressWarnings("unchecked")
        List<LocationListItem> results = (List<LocationListItem>) found[0];
        LocationListItem prague = null;
        for (LocationListItem item : results) {
            if ("Prague".equals(item.getName())) prague = item;
        }
        assertNotNull(prague);
        assertTrue(prague.isSearchResult());

        search.onItemClick(prague);
        LoadedHost.runUntil(() -> picker.get().isFinishing());
        ShadowActivity shadow = shadowOf(picker.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String pragueId = shadow.getResultIntent().getStringExtra("locationId");
        assertTrue(pragueId.endsWith("3067696"));
        assertTrue(locations.containsRecent(pragueId));

        // its properties, as the search list's "properties" command asks for them
        Intent intent = new Intent().putExtra("extra_location_id", pragueId).putExtra("extra_is_home", false);
        ActivityController<LocationPropertiesActivity> props = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        LoadedHost.runUntil(() -> props.get().getFragment() != null && props.get().getFragment().getView() != null);
        props.get().getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_make_home));
        assertEquals(pragueId, locations.getFixedHomeId());
        assertEquals(pragueId, locations.resolveId("#home"));
    }
}
