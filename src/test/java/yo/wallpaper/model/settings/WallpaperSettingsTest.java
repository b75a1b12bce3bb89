package yo.wallpaper.model.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import yo.lib.model.repository.Options;

/**
 * The wallpaper's settings as options.json holds them: what an unset setting reads, and the sound
 * of settings from before the volume slider.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    @Before
    public void loadedOptions() {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        Options options = Options.instantiate(null);
        options.setJson(new JSONObject());
        options.setLoaded(true);
        options.enableModifications();
    }

    @Test
    public void unsetSettingsReadTheirDefaults() {
        assertTrue(WallpaperSettings.isDynamic());
        assertTrue(WallpaperSettings.isDarkStatusBarBackground());
        assertFalse(WallpaperSettings.isParallaxEnabled());
        assertFalse(WallpaperSettings.isCentered());
        assertEquals(-1, WallpaperSettings.getShiftPx());
        assertEquals(0f, WallpaperSettings.getSoundVolume(), 0f);
        assertNull(WallpaperSettings.getSelectedLandscapeId());
        assertFalse(InspectorSettings.isInspectorVisible());
    }

    @Test
    public void soundOfOlderSettingsFollowsItsSwitchUntilAVolumeIsSet() throws Exception {
        Options.getRead().getJson().put("wallpaper", new JSONObject("{\"sound\":{\"enabled\":true}}"));
        assertEquals(0.1f, WallpaperSettings.getSoundVolume(), 0f);
        Options.getRead().getJson().put("wallpaper", new JSONObject("{\"sound\":{\"enabled\":false}}"));
        assertEquals(0f, WallpaperSettings.getSoundVolume(), 0f);
        WallpaperSettings.setSoundVolume(0.5f);
        assertEquals(0.5f, WallpaperSettings.getSoundVolume(), 0.0001f);
    }
}
