/*
 * Builds a ProviderListController on a bare Activity whose content is the forecast settings
 * layout, and feeds it a LocationInfo downloaded from the local server. setUp points both
 * serverUrl and locationServerUrl at one server. download runs a LocationInfoDownloadTask, waits
 * on the main looper until the task finishes, then reads the result from LocationInfoCollection by
 * the same id. open sets the location, the provider code "forecast" and the selected id, and only
 * then calls initView. The tests read rows from the ListView's adapter and radio buttons from
 * freshly built row views.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.core.SystemContext;
import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.AppContext;
import rs.lib.mp.Flags;
import rs.lib.mp.task.Task2;
import server.StandInServer;
import yo.app.R;
import yo.host.ui.weather.label.LabelText;
import yo.lib.mp.model.location.Location3;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;

/**
 * J6, the forecast provider screens: the list the controller builds into the screen's layout for a
 * location from the location server, which row is checked, and what picking another row reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderListControllerTest {
    /**
     * The Activity is built fresh for each test and given the layout that holds
     * R.id.provider_list, which the controller fills.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        String url = StandInServer.start().baseUrl;
        // Both URLs point at the same server, so the location download and anything else the
        // controller asks for are answered locally.
        ServerConfig.serverUrl = url;
        ServerConfig.locationServerUrl = url;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.forecast_weather_settings_activity);
    }

    private static LocationInfo download(String id) throws InterruptedException {
        Task2 task = new LocationInfoDownloadTask(new Location3(id));
        task.start();
        // The task finishes on the main looper, so the test has to pump that looper rather than
        // sleep.
        loop(task::isFinished);
        assertTrue(task.isSuccess());
        // requireInfo looks the info up by the same id the task downloaded.
        return LocationInfoCollection.requireInfo(id);
    }

    private static void loop(BooleanSupplier done) throws InterruptedException {
        testing.MainLooperWait.until(done);
        // The assert after the wait makes a timeout fail the test instead of letting it go on with
        // an unfinished task.
        assertTrue(done.getAsBoolean());
    }

    private ProviderListController open(LocationInfo location, String selectedId) {
        ProviderListController controller = new ProviderListController(activity);
        controller.setLocation(location);
        controller.setProviderCode("forecast");
        controller.setSelectedProviderId(selectedId);
        // initView runs last, after the location, provider code and selection are set.
        controller.initView();
        return controller;
    }

    private ListAdapter rows() {
        return ((ListView) activity.findViewById(R.id.provider_list)).getAdapter();
    }

    private RadioButton radio(int position) {
        ListView list = activity.findViewById(R.id.provider_list);
        // Passing null as the convert view builds a new row each time, so the radio reflects what
        // the adapter binds for that position now.
        View row = rows().getView(position, null, list);
        return row.findViewById(R.id.radio_button);
    }

    @Test
    public void listsDefaultThenServicesAndChecksTheSavedOne() throws Exception {
        open(download("gn:3067696"), "owm");
        ListAdapter rows = rows();
        // "", then the services; Prague is outside the USA, so no "nws"
        assertEquals(4, rows.getCount());
        LabelText first = (LabelText) rows.getItem(0);
        assertEquals("", first.title);
        assertEquals("Default", first.subtitle);
        assertEquals("owm", ((LabelText) rows.getItem(2)).title);
        // The saved "owm" sits at position 2, so its radio is the only one checked.
        assertTrue(radio(2).isChecked());
        assertFalse(radio(0).isChecked());
        // a row without a note hides its summary line
        View row = rows.getView(1, null, activity.findViewById(R.id.provider_list));
        assertEquals(View.GONE, row.findViewById(R.id.summary).getVisibility());
        assertEquals(((LabelText) rows.getItem(1)).subtitle, ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aUsLocationAlsoOffersNwsAndANullChoiceChecksDefault() throws Exception {
        // A null selected id checks the default row at position 0.
        open(download("gn:5128581"), null);
        // A US location adds "nws" as a fifth row, at the end.
        assertEquals(5, rows().getCount());
        assertEquals("nws", ((LabelText) rows().getItem(4)).title);
        assertTrue(radio(0).isChecked());
    }

    @Test
    public void pickingARowIsTheUsersChoiceAndIsReported() throws Exception {
        ProviderListController controller = open(download("gn:3067696"), "owm");
        int[] events = {0};
        // The listener counts dispatches of providerEvent, so the test can assert exactly one.
        controller.providerEvent.addListener(e -> events[0]++);
        assertFalse(controller.isUserSelected());

        // Checking row 3's radio goes through the adapter's listener. That makes "aeris" the
        // selection, marks it as the user's choice and fires one event; a rebuilt row 2 then shows
        // unchecked.
        radio(3).setChecked(true);

        assertEquals("aeris", controller.getSelectedProviderId());
        assertTrue(controller.isUserSelected());
        assertEquals(1, events[0]);
        assertTrue(radio(3).isChecked());
        assertFalse(radio(2).isChecked());
    }

    @Test
    public void theIntroFlagOffersTheExtendedServices() throws Exception {
        // Flags.intro is static, so the finally block resets it and later tests see false.
        Flags.intro = true;
        try {
            open(download("gn:3067696"), null);
            assertEquals(5, rows().getCount());
            // With the flag set, "rallelix" is added as the fifth row.
            assertEquals("rallelix", ((LabelText) rows().getItem(4)).title);
        } finally {
            Flags.intro = false;
        }
    }
}
