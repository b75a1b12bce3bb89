/*
 * Feeds start intents to a new ActivityInputParser and checks what it reads out: the location id
 * (given a gn: prefix, or mapped to #home), the content uri it keeps, and whether the launch
 * counts as plain. Each test starts the host first, since the home-id case reads the host's
 * location model. It also replaces the analytics service with one that records event names, so the
 * rain notification's counting can be checked. The host is finished after each test.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.Analytics2;
import rs.lib.mp.AnalyticsService;
import yo.host.HostManager;

/** J16: what a start intent asks for (a location id, a weather link, a file, a notification) is read out of it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityInputParserTest {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        MainScreen.startHost();
        // Only logEvent2 records anything; user properties and screen tracking are ignored.
        Analytics2.storeService(new AnalyticsService() {
            @Override
            public void logEvent2(String name, Map<String, String> map) {
                events.add(name);
            }

            @Override
            public void setUserProperty2(String key, String value) {
            }

            @Override
            public void trackScreen(android.app.Activity activity, String screenName) {
            }
        });
    }

    @After
    public void finish() {
        MainScreen.finish(null);
    }

    /**
     * A fresh parser per intent, so no field is left over from an earlier parse; a
     * YoActivityInputException fails the test.
     */
    private static ActivityInputParser parse(Intent intent) throws YoActivityInputException {
        ActivityInputParser parser = new ActivityInputParser();
        parser.parseIntent(intent);
        return parser;
    }

    @Test
    public void plainLaunchIsPlain() throws Exception {
        ActivityInputParser parser = parse(new Intent(Intent.ACTION_MAIN));
        assertTrue(parser.isPlainLaunch);
        assertNull(parser.locationId);
        assertNull(parser.uri);
    }

    @Test
    public void locationIdExtraOpensThatLocation() throws Exception {
        ActivityInputParser parser = parse(new Intent(Intent.ACTION_MAIN).putExtra("locationId", "2988507"));
        assertEquals("gn:2988507", parser.locationId);
        assertFalse(parser.isPlainLaunch);
    }

    @Test
    public void httpWeatherLinkGivesItsLocationId() throws Exception {
        // The id comes from the location_id query parameter, and the link itself is not kept as
        // uri.
        ActivityInputParser parser = parse(new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather.example/weather?location_id=2643743")));
        assertEquals("gn:2643743", parser.locationId);
        assertNull(parser.uri);
    }

    @Test
    public void geonameJsonGivesItsId() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The data here is JSON text rather than a link; its geoname_id gives the id.
        intent.setData(Uri.parse("{\"geoname_id\":\"524901\"}"));
        assertEquals("gn:524901", parse(intent).locationId);
    }

    /** The device's media store as far as the parser asks it: a picture's name and type. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with the same single row, whatever uri, projection or selection is
         * asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "mime_type"});
            cursor.addRow(new Object[]{"view.jpg", "image/jpeg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type is the same for every uri and matches the row's mime_type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are no-ops: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imageFileIsKeptToOpenInTheEditor() throws Exception {
        // a gallery shares a picture by its content uri (a link ending in .jpg/.png is not taken as a file)
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri image = Uri.parse("content://media/external/images/media/42");
        ActivityInputParser parser = parse(new Intent(Intent.ACTION_VIEW, image));
        assertEquals(image, parser.uri);
        assertFalse(parser.isPlainLaunch);
    }

    @Test
    public void rainNotificationOfHomeIsCountedAndOpensHome() throws Exception {
        String homeId = HostManager.getInstance().getModel().getLocationModel().getHomeId();
        // The extra carries the home's own id, yet the parser reports #home. The rain_notification
        // category makes it log exactly one event.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", homeId).addCategory("rain_notification");
        ActivityInputParser parser = parse(intent);
        assertEquals("#home", parser.locationId);
        assertEquals(List.of("morning_rain_notification_app_opened"), events);
    }

    @Test
    public void dateAndTimeMakeItNoPlainLaunch() throws Exception {
        // Neither a location nor a uri is given; the date and time extras alone make the launch
        // not plain.
        ActivityInputParser parser = parse(new Intent(Intent.ACTION_MAIN).putExtra("date", "2026-12-24").putExtra("time", "2026-12-24T18:00:00Z"));
        assertFalse(parser.isPlainLaunch);
    }
}
