package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import yo.lib.model.repository.Options;

/**
 * J7's saved configuration: a widget's location is kept in the options under "widget", written to
 * the options file and read back by a fresh config; an unchanged apply saves nothing, and a removed
 * widget leaves the saved list.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetThemeConfigTest {
    private File file;

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        Options options = Options.instantiate(file.getPath());
        options.setLoaded(true);
        options.enableModifications();
    }

    @Test
    public void aWidgetsChoiceIsSavedAndARemovedWidgetLeavesIt() throws Exception {
        WidgetThemeConfig config = new WidgetThemeConfig();
        AtomicInteger changes = new AtomicInteger();
        config.onChange.addListener(e -> changes.incrementAndGet());
        config.putWidgetInfo(new WidgetInfo(17, 3, "gn:3067696"));
        config.apply();
        assertEquals(1, changes.get());
        config.apply();
        assertEquals("nothing changed, nothing saved", 1, changes.get());
        for (int i = 0; i < 300 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("gn:3067696")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("written to the options file", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"widget\""));

        WidgetThemeConfig read = new WidgetThemeConfig();
        read.load();
        assertEquals("gn:3067696", read.getWidgetInfo(17).locationId);

        // a widget removed from the home screen leaves the saved list
        read.remove(17);
        read.apply();
        WidgetThemeConfig after = new WidgetThemeConfig();
        after.load();
        assertNull(after.getWidgetInfo(17));
    }
}
