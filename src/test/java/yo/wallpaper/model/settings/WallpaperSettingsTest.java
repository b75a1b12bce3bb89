/*
 * Checks how WallpaperSettings turns the saved wallpaper sound entry into a volume. The Options it
 * reads are loaded from an empty JSON object and made writable before each test, so each test
 * starts with no wallpaper entry.
 */
package yo.wallpaper.model.settings;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import yo.lib.model.repository.Options;

/**
 * The wallpaper's settings as options.json holds them: the sound of settings from before the
 * volume slider.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    @Before
    public void loadedOptions() {
        // Initialized only when absent, so a context already set up in this sandbox is reused
        // rather than replaced.
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        Options options = Options.instantiate(null);
        options.setJson(new JSONObject());
        options.setLoaded(true);
        options.enableModifications();
    }

    @Test
    public void soundOfOlderSettingsFollowsItsSwitchUntilAVolumeIsSet() throws Exception {
        // The sound entry has an enabled switch and no volume field. On reads as 0.1 and off as 0,
        // and once setSoundVolume stores a value, that value is read back.
        Options.getRead().getJson().put("wallpaper", new JSONObject("{\"sound\":{\"enabled\":true}}"));
        assertEquals(0.1f, WallpaperSettings.getSoundVolume(), 0f);
        Options.getRead().getJson().put("wallpaper", new JSONObject("{\"sound\":{\"enabled\":false}}"));
        assertEquals(0f, WallpaperSettings.getSoundVolume(), 0f);
        WallpaperSettings.setSoundVolume(0.5f);
        assertEquals(0.5f, WallpaperSettings.getSoundVolume(), 0.0001f);
    }
}
