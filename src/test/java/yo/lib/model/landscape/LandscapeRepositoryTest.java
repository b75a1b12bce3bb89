package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.core.SystemContext;
import app.landscape.Landscape2;
import app.res.db.local.access.DatabaseHolder;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * J4's model side for landscape records: a landscape changed as a whole in the collection is
 * written to the database off the main thread, and removed. Reading records back waits in
 * src/test/pending (LandscapeRepositoryReadTest) for the built-in landscapes' classes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryTest {
    private static final String ID = "file:///data/landscapes/lake.yla";

    private static Landscape2 row() {
        for (Landscape2 r : DatabaseHolder.getDatabase().getLandscapeQueries().selectAll().executeAsList()) {
            if (r.getLandscapeId().equals(ID)) return r;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        testing.MainLooperWait.until(condition);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void changedLandscapeIsStoredAndRemoved() throws Exception {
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
        waitFor(() -> row() != null);
        Landscape2 stored = row();
        assertEquals(1L, stored.getIsNew());
        assertEquals(LandscapeInfo.LikeStatus.LIKED.getStatus(), stored.getLikeStatus());
        assertEquals(3L, stored.getTrialDaysCounter());

        repository.removeLandscape(ID);
        assertEquals(null, row());
    }
}
