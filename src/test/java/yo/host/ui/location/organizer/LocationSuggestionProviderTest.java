/*
 * Runs LocationSuggestionProvider under Robolectric against the local server that
 * StandInServer.start() returns. setUp points the location server URL at that server, initialises
 * LocationServer and creates the provider under the "yo.app.search" authority. query then builds a
 * search_suggest_query URI for an authority and returns the provider's cursor. The tests read the
 * result columns by name.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.AppContext;
import server.StandInServer;
import yo.lib.model.server.LocationServer;

/**
 * J3, the header search: the system search box asks the suggestion provider, which searches the
 * location server (here the stand-in) and answers rows of city, country and the city's JSON; short
 * or fruitless queries answer as the rules say, and the TV search gets no message rows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionProviderTest {
    private LocationSuggestionProvider provider;

    @Before
    public void setUp() throws Exception {
        // SystemContext is initialised only when no instance exists yet; a later test reuses the
        // one that is already there.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        ServerConfig.locationServerUrl = StandInServer.start().baseUrl;
        // as the host does when it starts
        LocationServer.init(RuntimeEnvironment.getApplication(), () -> "test-client");
        // The provider is registered under "yo.app.search", but query puts the authority into the
        // URI itself, so the TV test asks this same instance through "yo.app.tv.search".
        provider = Robolectric.buildContentProvider(LocationSuggestionProvider.class).create("yo.app.search").get();
    }

    private Cursor query(String authority, String text) {
        // The text becomes the last path segment as it is, with no encoding; projection,
        // selection, arguments and sort order are all null.
        return provider.query(Uri.parse("content://" + authority + "/search_suggest_query/" + text), null, null, null, null);
    }

    @Test
    public void aCityIsSuggestedWithItsCountry() {
        Cursor cursor = query("yo.app.search", "Pra");
        assertTrue(cursor.moveToFirst());
        boolean found = false;
        do {
            // Other cities may also match "Pra", so the loop looks for Prague's row among all of
            // them.
            if ("Prague".equals(cursor.getString(cursor.getColumnIndex("suggest_text_1")))) {
                found = true;
                assertTrue(cursor.getString(cursor.getColumnIndex("_id")).endsWith("3067696"));
                assertEquals("Czechia", cursor.getString(cursor.getColumnIndex("suggest_text_2")));
                assertTrue(cursor.getString(cursor.getColumnIndex("suggest_intent_data")).contains("3067696"));
            }
        } while (cursor.moveToNext());
        assertTrue(found);
    }

    @Test
    public void twoLettersAskNothing() {
        // Two letters are below the length the provider searches for, so the cursor has no rows.
        assertEquals(0, query("yo.app.search", "Pr").getCount());
    }

    @Test
    public void nothingFoundIsOneMessageRowButNoneOnTv() {
        Cursor cursor = query("yo.app.search", "Qqqzzz");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The message row's intent data is "error", and its title holds the query lowercased.
        assertEquals("error", cursor.getString(cursor.getColumnIndex("suggest_intent_data")));
        assertTrue(cursor.getString(cursor.getColumnIndex("suggest_text_1")).contains("Qqqzzz".toLowerCase()));

        // The same query under the TV authority gives no rows at all, not even the message row.
        assertEquals(0, query("yo.app.tv.search", "Qqqzzz").getCount());
    }
}
