/*
 * Checks the app's SQLDelight Database on Robolectric's Android SQLite. It covers location rows
 * and the json map, change notifications per table, migration from schema version 1, and landscape
 * group order. One test goes through DatabaseHolder after setting AppContext; the others open a
 * fresh driver through open or build one by hand.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.android.AndroidSqliteDriver;
import com.squareup.sqldelight.db.SqlDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.landscape.Database;
import app.landscape.Landscape2;
import app.landscape.LandscapeShowcase;
import app.landscape.Location2;
import app.res.db.local.access.DatabaseHolder;
import rs.lib.mp.AppContext;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** The app's database, as DatabaseHolder opens it, keeps locations and the location settings json. */
    @Test
    public void storesLocationsAndJsonMap() {
        // The context is set before DatabaseHolder.getDatabase, which opens the database.
        AppContext.setContext(RuntimeEnvironment.getApplication());
        Database db = DatabaseHolder.getDatabase();
        db.getLocationQueries().insert("gn:2643743", "{\"name\":\"old\"}");
        // A second insert with the same id must replace the first. With Paris deleted, only the
        // London row remains.
        db.getLocationQueries().insert("gn:2643743", "{\"name\":\"London\"}");
        db.getLocationQueries().insert("gn:2988507", "{\"name\":\"Paris\"}");
        db.getLocationQueries().delete("gn:2988507");
        db.getJsonMapQueries().insert("location", "{\"home\":\"gn:2643743\"}");

        List<Location2> rows = db.getLocationQueries().selectAll().executeAsList();
        assertEquals(1, rows.size());
        assertEquals("{\"name\":\"London\"}", rows.get(0).getJson());
        assertEquals("{\"home\":\"gn:2643743\"}", db.getJsonMapQueries().get("location").executeAsOne().getJson());
        // A missing key gives null from executeAsOneOrNull instead of a thrown error.
        assertNull(db.getJsonMapQueries().get("other").executeAsOneOrNull());
    }

    /** Writes notify the queries of their own table, which is what lets a reader see new rows. */
    @Test
    public void writesNotifyTheirTablesQueries() {
        Database db = open();
        // Counters by index: 0 for locations, 1 for the json map, 2 for the showcase.
        int[] changes = new int[3];
        db.getLocationQueries().selectAll().addListener(() -> changes[0]++);
        db.getJsonMapQueries().get("location").addListener(() -> changes[1]++);
        db.getLandscapeShowcaseQueries().getShowcase().addListener(() -> changes[2]++);
        db.getLocationQueries().insert("gn:1", "{}");
        db.getJsonMapQueries().insert("location", "{}");
        db.getLandscapeShowcaseQueries().insert(1, "2020-01-01T00:00:00Z", 2, 0, 0, null);
        // Clearing the group table must notify none of these queries, so each count stays at
        // exactly 1.
        db.getLandscapeGroupQueries().clear();
        assertEquals(1, changes[0]);
        assertEquals(1, changes[1]);
        assertEquals(1, changes[2]);
    }

    /** An upgrade from the first version ends with the columns that the queries of a fresh schema use. */
    @Test
    public void migrationFromVersion1GivesTheCurrentColumns() {
        // A null name gives a database without a file, opened with the current schema.
        SqlDriver driver = new AndroidSqliteDriver(Database.companion.schema(), RuntimeEnvironment.getApplication(), null);
        // These tables are dropped before the migration runs from version 1, so the migration
        // steps build them from there rather than finding the current ones.
        driver.execute(null, "DROP TABLE landscape", 0, null);
        driver.execute(null, "DROP TABLE landscape_showcase", 0, null);
        driver.execute(null, "DROP TABLE landscape_group", 0, null);
        driver.execute(null, "DROP TABLE appdata_files", 0, null);
        driver.execute(null, "DROP TABLE json_map", 0, null);
        Database.companion.schema().migrate(driver, 1, Database.companion.schema().getVersion());
        Database db = Database.companion.newInstance(driver);

        // The insert names every current column, so it fails if the migration left any out.
        db.getLandscapeQueries().insert("com.yowindow.village", 1, 0, 0, 0, 100L, null, null, 0, 3, 0, 0, "{}", "[]");
        db.getLandscapeShowcaseQueries().insert(7, "2020-01-01T00:00:00Z", 2, 0, 5, "{\"groups\":[]}");
        db.getAppdataFilesQueries().insert("landscape/a", "2030-01-01");
        db.getJsonMapQueries().insert("location", "{}");

        Landscape2 landscape = db.getLandscapeQueries().selectAll().executeAsOne();
        assertEquals("com.yowindow.village", landscape.getLandscapeId());
        assertEquals("[]", landscape.getViewsJson());
        LandscapeShowcase showcase = db.getLandscapeShowcaseQueries().getShowcase().executeAsOne();
        assertEquals("{\"groups\":[]}", showcase.getServerJson());
        // 5 is the value passed as the fifth insert argument.
        assertEquals(5, showcase.getVersionCheckTimestamp());
    }

    /** The showcase's groups keep their insertion order and a group id is stored once. */
    @Test
    public void groupsKeepOrderAndReplaceByGroupId() {
        Database db = open();
        db.getLandscapeGroupQueries().insert(30, 1, "", "{\"a\":1}");
        db.getLandscapeGroupQueries().insert(10, 1, "", "{\"b\":1}");
        // Inserting group 30 again must replace its earlier row, not add a third.
        db.getLandscapeGroupQueries().insert(30, 1, "", "{\"a\":2}");
        Query<app.landscape.LandscapeGroup> all = db.getLandscapeGroupQueries().selectAll();
        List<app.landscape.LandscapeGroup> groups = all.executeAsList();
        assertEquals(2, groups.size());
        // Group 10 comes first, and group 30 follows with its second json.
        assertEquals(10, groups.get(0).getGroupId());
        assertEquals("{\"a\":2}", groups.get(1).getLocalJson());
    }

    private static Database open() {
        // Each call gives a new empty database, so the tests don't see each other's rows.
        return Database.companion.newInstance(new AndroidSqliteDriver(Database.companion.schema(), RuntimeEnvironment.getApplication(), null));
    }
}
