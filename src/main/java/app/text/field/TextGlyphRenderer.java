/*
 * Renders text strings into glyph bitmaps with the font's canvas and paints, caching one Glyph per
 * distinct string and attaching its texture frame on request.
 */
package app.text.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class TextGlyphRenderer {
    private final Canvas canvas;
    private final Rect bounds;
    private final GlyphCache font;
    private final Paint paint;
    private final HashMap<String, Glyph> glyphCache = new HashMap<>();
    private final TextPaint textPaint;

    public TextGlyphRenderer(GlyphCache font) {
        Intrinsics.checkNotNullParameter(font, "font");
        this.font = font;
        Canvas canvas = font.getCanvas();
        this.canvas = canvas;
        this.bounds = new Rect();
        this.textPaint = font.getTextPaint();
        this.paint = font.getPaint();
    }

    /**
     * Sizes the bitmap to the text's tight bounds: for bounds left 1, top -14, right 9, bottom 0
     * it is 8 by 14 and the text is drawn at (-1, 14), putting the ink at the bitmap origin. Text
     * with empty bounds, such as an empty string, throws.
     */
    private Glyph renderText(String myText) {

        int myTextLenght = myText.length();
        TextPaint paint = this.textPaint;
        Rect bounds = this.bounds;
        paint.getTextBounds(myText, 0, myTextLenght, bounds);
        int spaceWidth = bounds.width();
        int bitmapLeft = bounds.left;
        int bitmapTop = bounds.top;

        int bitmapW =  bounds.width();
        int bitmapH = bounds.height();
        if ((bitmapW <=0 ) || (bitmapH <= 0)) {
            throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapH + ", myText=" + myText+ " bitmap width and hight must be > 0");
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "Bitmap.createBitmap(bitm… Bitmap.Config.ARGB_8888)");
        Glyph glyph = new Glyph(bitmap);
        // Advance is the tight bounds width, and bearingTop adds the font ascent to the distance
        // from the baseline to the bounds top.
        glyph.advance = spaceWidth;
        glyph.bearingLeft = bitmapLeft;
        glyph.bearingTop = -bitmapTop + font.getAscent();
        // The canvas is shared with the font and is re-targeted here for each new glyph.
        canvas.setBitmap(glyph.bitmap);
        // Fills the whole bitmap with the font's plain paint before the text is drawn over it.
        canvas.drawRect(0, 0, (float) bitmapW, (float)bitmapH, this.paint);
        canvas.drawText(myText, 0, myTextLenght, (float) (- bitmapLeft), (float) (- bitmapTop), this.textPaint);
        return glyph;
    }

    public final Glyph getGlyph(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        Glyph g = this.glyphCache.get(s);
        if (g == null) {
            g = renderText(s);
            this.glyphCache.put(s, g);
        }
        // Checked on each call, so a cached glyph whose frame is null gets a new one without
        // re-rendering.
        if (g.texture == null) {
            g.texture = this.font.createTexture(g);
        }
        return g;
    }

}
