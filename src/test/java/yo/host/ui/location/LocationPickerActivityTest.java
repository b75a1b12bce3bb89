/*
 * Exercises the location picker and the location properties screen on a host loaded by
 * LoadedHost.start. The tests drive their view models directly and use LoadedHost.runUntil to let
 * queued work run until each asynchronous step shows. Searches go to the server the host was
 * started with, and a pick comes back as the activity result. Renames, home changes and the
 * current-location switch are checked on the host's LocationManager2. The device's location and
 * the fine-location permission are set through Robolectric shadows of the framework
 * LocationManager and of the application.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
 * stand-in server, picked (it joins the recent locations and goes back as the result); from its
 * menu in the picker its properties screen opens (under the server's name), renames it and makes it home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerActivityTest {
    /**
     * One long flow: search, pick, reopen the picker, open the properties screen, rename and make
     * home. Each stage depends on the state that the previous one left in locations.
     */
    @Test
    public void searchPickOpenPropertiesAndSetHome() throws Exception {
        HostManager host = LoadedHost.start();
        LocationManager2 locations = host.getModel().getLocationModel();

        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        LocationSearchViewModel search = picker.get().getFragment().getViewModel();
        Object[] found = new Object[1];
        // Search results arrive only through this listener, so found stays null until some answer
        // comes; the two-letter check relies on that.
        search.getSearchResults().addListener(value -> found[0] = value);

        // fewer than three letters do not search
        search.onSearchQuery("Pr");
        // This condition never holds, so the call just lets queued work run. Any search wrongly
        // started by two letters then has time to answer before found is checked.
        LoadedHost.runUntil(() -> false);
        assertEquals(null, found[0]);

        search.onSearchQuery("Pra");
        // Three letters start a query, and the wait lasts until the listener has received a list.
        LoadedHost.runUntil(() -> found[0] != null);
        @SuppressWarnings("unchecked")
        List<LocationListItem> results = (List<LocationListItem>) found[0];
        LocationListItem prague = null;
        for (LocationListItem item : results) {
            // If several items are named Prague, the last one is kept; if none is, the null check
            // below fails.
            if ("Prague".equals(item.getName())) prague = item;
        }
        assertNotNull(prague);
        assertTrue(prague.isSearchResult());

        search.onItemClick(prague);
        // Clicking a search result finishes the picker with RESULT_OK and passes the chosen id in
        // the locationId extra.
        LoadedHost.runUntil(() -> picker.get().isFinishing());
        ShadowActivity shadow = shadowOf(picker.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String pragueId = shadow.getResultIntent().getStringExtra("locationId");
        // Only the end of the id is checked, not its prefix. The picked location must also now be
        // among the recents.
        assertTrue(pragueId.endsWith("3067696"));
        assertTrue(locations.containsRecent(pragueId));

        // the picker again: Prague's menu offers its properties, which open from the picker
        ActivityController<LocationPickerActivity> again = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        // This is a new picker instance, and its view model lists the recents, which now include
        // Prague.
        LoadedHost.runUntil(() -> again.get().getFragment() != null && again.get().getFragment().getView() != null);
        LocationSearchViewModel recents = again.get().getFragment().getViewModel();
        LocationListItem recent = null;
        // Prague is found by its id, not its name, because its name changes further down.
        for (LocationListItem item : recents.getItems().getValue()) {
            if (item.getLocationId().equals(pragueId)) recent = item;
        }
        Object[] commands = new Object[1];
        recents.getMenuState().addListener(value -> commands[0] = value);
        // Opening the menu publishes the available command codes through getMenuState. Code 2 is
        // the one that starts the properties screen, as the started intent below shows.
        recents.onMenuOpened(recent);
        assertTrue(((List<?>) commands[0]).contains(2));
        recents.onItemCommand(2, recent);
        // The started intent is read from the shadow and used to build the properties activity,
        // because Robolectric does not launch it itself.
        Intent intent = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(LocationPropertiesActivity.class.getName(), intent.getComponent().getClassName());

        // there it is renamed and made home; back in the picker, the list shows both
        ActivityController<LocationPropertiesActivity> props = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        LoadedHost.runUntil(() -> props.get().getFragment() != null && props.get().getFragment().getView() != null);
        // not renamed yet, it goes by the server's name: the season override asks about Prague
        props.get().findViewById(R.id.override_season).performClick();
        // Before the rename, the season dialog's message ends with the server's name, which shows
        // the name the properties screen goes by.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" Prague?"));
        // Menu actions go straight to the fragment's onOptionsItemSelected, with a RoboMenuItem
        // carrying the action id.
        props.get().getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.location_name)).setText("Praha");
        // Lets work posted on the main looper by the text change run before the positive button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        props.get().getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_make_home));
        // The picker is paused and resumed as on the way back from the properties screen, and the
        // checks then read its updated list.
        again.pause().resume();
        // The home entry is expected at index 0, with the new name.
        LocationListItem home = recents.getItems().getValue().get(0);
        assertTrue(home.isHome());
        assertEquals("Praha", home.getName());
        // listed once: as the home, not again among the recents
        assertTrue(recents.getItems().getValue().stream().noneMatch(item -> pragueId.equals(item.getLocationId())));
        // After make-home, getFixedHomeId and resolveId("#home") must both give Prague's id.
        assertEquals(pragueId, locations.getFixedHomeId());
        assertEquals(pragueId, locations.resolveId("#home"));
    }

    @Test
    public void aSearchCutBelowThreeLettersEndsItsProgress() throws Exception {
        // Checks the search state right after each query, without letting the looper run, so the
        // three-letter search has not answered yet.
        LoadedHost.start();
        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        LocationSearchViewModel search = picker.get().getFragment().getViewModel();
        search.onSearchQuery("Pra");
        // State 1 means a search is in progress; after the query is cut to two letters it must
        // read 0.
        assertEquals(Integer.valueOf(1), search.getSearchState().getValue());
        // a letter deleted before the answer: the search is dropped, and so is its progress
        search.onSearchQuery("Pr");
        assertEquals(Integer.valueOf(0), search.getSearchState().getValue());
    }

    @Test
    public void useCurrentLocationTurnsOffWhileTheDeviceLocationIsOff() throws Exception {
        HostManager host = LoadedHost.start();
        LocationManager2 locations = host.getModel().getLocationModel();
        String home = locations.resolveId("#home");
        // Home is fixed to the id resolved before current location is on. After the switch turns
        // off, #home must still resolve to it, as the last check shows.
        locations.setFixedHomeId(home);
        locations.setEnabled(true);
        // The permission is granted and device location is on before the screens open, so the
        // switch starts from an enabled, allowed state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);

        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        LocationSearchViewModel search = picker.get().getFragment().getViewModel();
        // Item 0 is taken as the home entry, and command 2 opens its properties, as in the first
        // test.
        search.onItemCommand(2, search.getItems().getValue().get(0));
        Intent intent = shadowOf(picker.get()).getNextStartedActivity();
        ActivityController<LocationPropertiesActivity> props = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        LoadedHost.runUntil(() -> props.get().getFragment() != null && props.get().getFragment().getView() != null);

        // the device's location goes off, then the user turns current location off
        shadowOf(device).setLocationEnabled(false);
        // With device location now off, this click must turn current location off and leave home
        // at the id fixed above.
        props.get().findViewById(R.id.use_current).performClick();
        assertFalse(locations.isEnabled());
        assertEquals(home, locations.resolveId("#home"));
    }

    @Test
    public void backLeavesThePicker() throws Exception {
        // Back pressed on a freshly opened picker must finish it.
        LoadedHost.start();
        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        picker.get().onBackPressed();
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void useCurrentLocationMakesTheDeviceFixHome() throws Exception {
        // the work the app enqueues runs, as on a device
        launcher.WorkDevice.prepare(RuntimeEnvironment.getApplication());
        // The host is started after WorkDevice.prepare, so work it enqueues during the load can
        // run.
        HostManager host = LoadedHost.start();
        LocationManager2 locations = host.getModel().getLocationModel();
        // the device: location on; a new user, the app not yet allowed to use it
        LocationManager device = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);
        // The fused provider is enabled because the simulated location below is reported for that
        // provider.
        shadowOf(device).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);

        // the home entry's properties, from the picker
        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class).setup();
        LoadedHost.runUntil(() -> picker.get().getFragment() != null && picker.get().getFragment().getView() != null);
        LocationSearchViewModel search = picker.get().getFragment().getViewModel();
        search.onItemCommand(2, search.getItems().getValue().get(0));
        Intent intent = shadowOf(picker.get()).getNextStartedActivity();
        ActivityController<LocationPropertiesActivity> props = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        LoadedHost.runUntil(() -> props.get().getFragment() != null && props.get().getFragment().getView() != null);

        View useCurrent = props.get().findViewById(R.id.use_current);
        // The permission is not granted yet, so the click asks for fine location, and the request
        // is read back from the shadow.
        useCurrent.performClick();
        // the user is asked and allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(props.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The grant is recorded on the application before the result is delivered, so any
        // permission check made while handling the result sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity's result callback is called directly, with the request code and permissions
        // it asked with.
        props.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(locations.isEnabled());
        // a fix in Tokyo: its location is looked up and becomes home
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        // A position at latitude 35.6 and longitude 139.6: the server's lookup must turn it into
        // gn:1850147 as the new home.
        fix.setLatitude(35.6);
        fix.setLongitude(139.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(fix);
        // The lookup is asynchronous, so the loopers run until #home resolves to the expected id.
        LoadedHost.runUntil(() -> "gn:1850147".equals(locations.resolveId("#home")));
        assertEquals("gn:1850147", locations.resolveId("#home"));
        // allowed, it turns off and on again without a question
        useCurrent.performClick();
        // Two clicks turn the switch off and on again. The permission is already granted, so the
        // switch must end enabled without a new request.
        useCurrent.performClick();
        assertTrue(locations.isEnabled());
    }
}
