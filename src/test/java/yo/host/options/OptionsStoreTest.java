package yo.host.options;

import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.AppContext;
import yo.lib.model.repository.Options;

/**
 * The options store as the start uses it: nothing may change, even once read, until the load task
 * enables modifications (the save and the next start's read: HostStartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsStoreTest {
    private File file;

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        file.delete();
    }

    @Test
    public void aChangeIsRefusedUntilModificationsAreEnabled() {
        Options options = Options.instantiate(file.getPath());
        options.setLoaded(true);
        try {
            GeneralOptions.setGmtCorrectionMinutes(30);
            fail("changed before load");
        } catch (IllegalStateException expected) {
        }
    }
}
