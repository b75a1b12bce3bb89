/*
 * Runs one round trip through the app database: a landscape put into the process-wide collection
 * and then changed reaches a listening repository, is stored on another thread, is read back into
 * a new object once the collection has dropped it, and is then deleted. Reflection resets the
 * static collection state around the test.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.SystemContext;
import app.event.Signal;
import app.landscape.Landscape2;
import app.res.db.local.access.DatabaseHolder;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * J4's model side for landscape records: a landscape changed as a whole in the collection is
 * written to the database off the main thread, read back into a fresh info (flags, like status,
 * timestamp, trial counters), and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryReadTest {
    private static final String ID = "file:///data/landscapes/lake.yla";

    /**
     * Scans every stored landscape row for ID and returns null when none matches, so it also
     * serves as a presence check.
     */
    private static Landscape2 row() {
        for (Landscape2 r : DatabaseHolder.getDatabase().getLandscapeQueries().selectAll().executeAsList()) {
            if (r.getLandscapeId().equals(ID)) return r;
        }
        return null;
    }

    /**
     * The wait can end without the condition holding, and the assertion then fails as "timed out"
     * before a later read sees a null row.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        testing.MainLooperWait.until(condition);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The collection lives for the process (readFromDatabase fills it once, at the host's start):
     * the test finds it and leaves it as a new process would, whichever test ran before.
     */
    @Before
    @After
    public void freshCollection() {
        // Resetting the map, delta and isInitialized puts the collection back to its unloaded
        // state, and the fresh Signal drops listeners that a repository from an earlier test
        // added.
        ReflectionHelpers.<Map<?, ?>>getStaticField(LandscapeInfoCollection.class, "infoMap").clear();
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "delta", null);
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "onChange", new Signal<>());
    }

    @Test
    public void changedLandscapeIsStoredReadBackAndRemoved() throws Exception {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        LandscapeInfoCollection collection = LandscapeInfoCollection.INSTANCE;
        if (!collection.isInitialized()) collection.initComplete();
        LandscapeRepository repository = new LandscapeRepository();
        repository.startModelListening();

        LandscapeInfo info = new LandscapeInfo(ID);
        LandscapeInfoCollection.put(info);
        info.setNew(true);
        info.like();
        info.setTimestamp(1_700_000_000_000L);
        info.setTrialDaysCounter(3);
        // The write happens off the main thread, so the row is polled for rather than read at
        // once.
        waitFor(() -> row() != null);
        Landscape2 stored = row();
        assertEquals(1L, stored.getIsNew());
        assertEquals(LandscapeInfo.LikeStatus.LIKED.getStatus(), stored.getLikeStatus());
        assertEquals(3L, stored.getTrialDaysCounter());

        // Only the in-memory entry goes and the row stays, so the get below can succeed only
        // through readFromDatabase.
        LandscapeInfoCollection.remove(ID);
        repository.readFromDatabase();
        LandscapeInfo read = LandscapeInfoCollection.get(ID);
        assertNotNull(read);
        // Since this is a different object from info, the values checked below come from the
        // database read.
        assertNotSame(info, read);
        assertTrue(read.isNew());
        assertTrue(read.isLiked());
        assertEquals(1_700_000_000_000L, read.getTimestamp());
        assertEquals(3, read.getTrialDaysCounter());
        assertFalse(read.isRedownloadPending());

        // The row is checked right after the call with no wait, so the delete must be done when
        // removeLandscape returns.
        repository.removeLandscape(ID);
        assertEquals(null, row());
    }
}
