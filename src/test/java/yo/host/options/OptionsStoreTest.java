package yo.host.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.AppContext;
import yo.lib.model.repository.Options;

/**
 * The options store as the start uses it: nothing may change before the options are loaded; a
 * change is saved to options.json and a new store that reads that file sees it (what
 * OptionsLoadTask does on the next start).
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

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private void waitForSave(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !read(file).contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void aChangeIsRefusedUntilTheOptionsAreLoaded() {
        Options options = Options.instantiate(file.getPath());
        options.setLoaded(true);
        try {
            GeneralOptions.setGmtCorrectionMinutes(30);
            fail("changed before load");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void changesAreSavedAndReadBackByTheNextStart() throws Exception {
        Options options = Options.instantiate(file.getPath());
        options.setLoaded(true);
        options.enableModifications();
        assertFalse(GeneralOptions.isTutorialInspectorComplete());

        GeneralOptions.setTutorialInspectorComplete(true);
        GeneralOptions.setGmtCorrectionMinutes(60);
        waitForSave("gmtCorrectionMinutes");
        assertTrue(file.exists());

        Options next = Options.instantiate(file.getPath());
        next.setJson(new JSONObject(read(file)));
        next.setLoaded(true);
        assertTrue(GeneralOptions.isTutorialInspectorComplete());
        assertEquals(60, GeneralOptions.getGmtCorrectionMinutes());
    }
}
