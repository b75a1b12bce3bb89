package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * J7's saved configuration: what a widget's configuration screen chose (its location, controls,
 * the shared look) is kept in the options under "widget", read back by a fresh config, written to
 * the options file, and an unchanged apply saves nothing.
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
    public void choicesAreSavedAndReadBack() throws Exception {
        WidgetThemeConfig config = new WidgetThemeConfig();
        AtomicInteger changes = new AtomicInteger();
        config.onChange.addListener(e -> changes.incrementAndGet());
        WidgetInfo info = new WidgetInfo(17, 3, "gn:3067696");
        info.setShowControls(false);
        config.putWidgetInfo(info);
        config.boldFont = true;
        config.setBackgroundAlpha(0.7f);
        config.setIconSetId("colorBright");
        config.apply();
        assertEquals(1, changes.get());
        config.apply();
        assertEquals("nothing changed, nothing saved", 1, changes.get());

        WidgetThemeConfig read = new WidgetThemeConfig();
        read.load();
        WidgetInfo saved = read.getWidgetInfo(17);
        assertEquals("gn:3067696", saved.locationId);
        assertEquals(3, saved.layoutType);
        assertFalse(saved.isShowControls());
        assertTrue(read.boldFont);
        assertEquals(0.7f, read.getBackgroundAlpha(), 0.001f);
        assertEquals("colorBright", read.getIconSetId());

        // a widget removed from the home screen leaves the saved list
        read.remove(17);
        read.apply();
        WidgetThemeConfig after = new WidgetThemeConfig();
        after.load();
        assertNull(after.getWidgetInfo(17));

        for (int i = 0; i < 300 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("colorBright")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("written to the options file", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"widget\""));
    }

    @Test
    public void theConfigurationScreensCopyLeavesTheSavedConfigAlone() {
        WidgetThemeConfig config = new WidgetThemeConfig();
        config.putWidgetInfo(new WidgetInfo(5, 1, "#home"));
        WidgetThemeConfig edited = (WidgetThemeConfig) config.clone();
        edited.getWidgetInfo(5).locationId = "gn:5128581";
        edited.getWidgetInfo(5).setShowControls(false);
        edited.textColor = 0xFF000000;
        edited.putWidgetInfo(new WidgetInfo(6, 2, "#home"));

        assertEquals("#home", config.getWidgetInfo(5).locationId);
        assertTrue(config.getWidgetInfo(5).isShowControls());
        assertNull(config.getWidgetInfo(6));
        assertEquals(0xFFFFFFFF, config.textColor);
    }
}
