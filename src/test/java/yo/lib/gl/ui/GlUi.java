package yo.lib.gl.ui;

import java.util.HashMap;

import app.gl.GlThread;
import app.main.stage.WeatherSession;
import app.text.field.FontManager;
import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.UiManager;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.locale.LocaleStrings;
import yo.lib.gl.ui.app.SimpleTheme;

/**
 * A GL stage as the app prepares it for its weather UI: a weather session holding a UI atlas with
 * the regions the controls take, fonts, the simple theme with every font style set, and the
 * app's language.
 */
public final class GlUi {
    public final GlThread gl = new GlThread(1000, 800);

    public GlUi() {
        // the host sets the app's language before any screen shows
        LocaleStrings.setSystemLocale("en");
        LocaleStrings.setLanguage("en");
        gl.run(() -> {
            HashMap<String, Rect2> glyphs = new HashMap<>();
            glyphs.put("reserved", new Rect2(0, 64, 256, 192));
            ((FontManager) gl.stage().getFontManager()).initialize(new SpriteAtlas(gl.texture(256, 256), glyphs));
            HashMap<String, Rect2> regions = new HashMap<>();
            String[] names = {"round-rect", "expand-mark", "pencil", "reload", "lock", "arrow1", "antenna", "sunrise", "sunset"};
            for (int i = 0; i < names.length; i++) {
                regions.put(names[i], new Rect2(i * 8, 0, 8, 8));
            }
            for (int i = 0; i < 26; i++) {
                regions.put(String.format("weather_icons/%02d", i), new Rect2(i * 4, 16, 4, 4));
                regions.put(String.format("weather_icons_large/%02d", i), new Rect2(i * 8, 24, 8, 8));
            }
            WeatherSession.create(Thread.currentThread()).task = new SpriteAtlas(gl.texture(256, 64), regions);
            UiManager uiManager = gl.stage().getUiManager();
            SimpleTheme theme = new SimpleTheme(uiManager);
            FontSpec font = new FontSpec("sans-serif", 20);
            theme.setTimeFontStyle(font);
            theme.setAmpmFontStyle(font);
            theme.setTemperatureFontStyle(font);
            uiManager.setTheme(theme);
            return null;
        });
    }
}
