/*
 * Builds TextFields on a GlThread whose font manager is first initialised with a 256×256 sprite
 * atlas, then checks line layout: wrapping at spaces within a max width, line feeds, line-count
 * caps, per-line alignment offsets and CRLF breaks. Every check runs inside gl.run, because
 * field() takes the stage's font manager and texture from that thread.
 */
package app.text.field;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.gl.GlThread;
import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.Rect2;

/**
 * Under Robolectric every glyph is one pixel wide and a line 35 high, so widths count characters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = app.gl.ShadowGles20.class)
public class TextFieldTest {
    /**
     * The font manager must be initialised with an atlas before a TextField is built on it.
     */
    static TextField field(GlThread gl, String text) {
        HashMap<String, Rect2> regions = new HashMap<>();
        regions.put("reserved", new Rect2(0, 64, 256, 192));
        FontManager fonts = (FontManager) gl.stage().getFontManager();
        fonts.initialize(new SpriteAtlas(gl.texture(256, 256), regions));
        TextField field = new TextField(fonts, new FontSpec("sans-serif", 20));
        field.setText(text);
        return field;
    }

    @Test
    public void linesBreakAtSpacesBeforeTheMaxWidthAndAtLineFeeds() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            TextField field = field(gl, "one two three");
            // "one two" is 7 wide and fits, so "three" starts a second line at index 7. Two lines
            // give a height of 2 × 35 = 70, and the widest line is 7.
            field.setMaxWidth(7f);
            assertEquals(70f, field.getHeight(), 0f);
            assertEquals(7f, field.getWidth(), 0f);
            assertEquals("[0, 7]", field.getLineStarts().toString());

            // With a cap of one line the second line is dropped, leaving 35.
            field.setMaxLineCount(1);
            assertEquals(35f, field.getHeight(), 0f);

            field.setMaxLineCount(-1);
            field.setMaxWidth(Float.NaN);
            field.setText("ab\ncd");
            assertEquals(70f, field.getHeight(), 0f);
            assertEquals(2f, field.getWidth(), 0f);
            return null;
        });
    }

    @Test
    public void alignmentShiftsEachLineByItsOwnWidth() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            TextField field = field(gl, "one two three");
            field.setMaxWidth(7f);
            field.alignment = 2;
            // getWidth() forces layout before the sprite positions are read.
            field.getWidth();
            assertEquals("right aligned lines end at 0", -5f, field.getSprites().get(7).getX(), 0f);

            // Centred: "one two abcde" wraps into "one two" (7 wide) and "abcde" (5 wide), so the
            // short line starts at (7 − 5) / 2 = 1.
            field.alignment = 1;
            field.setText("one two abcde");
            field.getWidth();
            assertEquals("centred in the widest line", 1f, field.getSprites().get(7).getX(), 0f);
            return null;
        });
    }

    @Test
    public void carriageReturnLineFeedsBreakLinesWithoutControlGlyphs() {
        GlThread gl = new GlThread(800, 600);
        gl.run(() -> {
            // "\r\n" counts as one break and the \r draws no glyph, so the width stays 2 rather
            // than 3.
            TextField field = field(gl, "ab\r\ncd");
            assertEquals(70f, field.getHeight(), 0f);
            assertEquals(2f, field.getWidth(), 0f);
            return null;
        });
    }
}
