/*
 * Holds a rendered glyph bitmap with its metrics and the atlas frame assigned on first use by
 * TextGlyphRenderer.getGlyph.
 */
package app.text.field;

import android.graphics.Bitmap;

import app.gl.TextureFrame;

import kotlin.jvm.internal.Intrinsics;

public final class Glyph {
    public final Bitmap bitmap;
    public TextureFrame texture;
    public int advance;
    public int bearingLeft;
    public int bearingTop;

    public Glyph(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.bitmap = bitmap;
    }
}
