/*
 * Packs rendered glyph bitmaps into the reserved region of a sprite atlas texture and hands out
 * one GlyphCache per FontSpec. initialize must run first: it reads the region, takes the atlas
 * texture and subscribes to its reload event; getTexture and allocateBitmap throw before that.
 * Bitmaps are placed left to right in rows with one-pixel gaps, and a texture reload rewinds the
 * cursor to the region origin, invalidates the textures of every cache and then notifies through
 * the holder's value.
 */
package app.text.field;

import android.graphics.Bitmap;
import android.util.Pair;

import app.core.DebugLog;
import app.gl.GlRenderer;
import app.gl.Texture;
import app.gl.TextureManager;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.cache.StateHolder;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.display.Rect2;

final public class FontManager extends StateHolder {
    public static final Companion Companion = new Companion();
    /**
     * Filled lazily by getFont, one cache per distinct FontSpec.
     */
    private HashMap<FontSpec, GlyphCache> fonts = new HashMap<>(); // style, font

    /**
     * This texture will store all rendered glyphs
     */
    private Texture texture;

    /**
     * Set from the reserved region in initialize: this holds its x, textureHeight its y and margin
     * its width, so packing starts at (x, y) and a row ends at x + width.
     */
    private int textureWidth;
    private int textureHeight;
    private int margin;

    /**
     * Next free slot position; rowHeight is the tallest bitmap placed in the current row.
     */
    private int cursorX;
    private int cursorY;
    private int rowHeight;

    private final GlRenderer renderer;

    /**
     * On reload, rewinds packing to the region origin and has every cache invalidate its textures
     * before dispatching through the holder's value.
     */
    private final EventListener<Event> reloadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            DebugLog.logDebug("FontManager.onTextureReload()");
            int value = textureWidth;
            cursorX = value;
            value = textureHeight;
            cursorY = value;
            rowHeight = 0;
            Iterator<GlyphCache> iterator = fonts.values().iterator();

            while(iterator.hasNext()) {
                GlyphCache font = iterator.next();
                font.invalidateTextures();
            }

            FontManager.this.getValue().dispatch(null);
        }
    };

    public static final class Companion {
        private Companion() {
        }
    }

    public FontManager(GlRenderer renderer) {
        super();
        this.renderer = renderer;
    }

    @Override
    public void reset() {
        // Disposes every cache and detaches the reload listener; the map and the texture reference
        // stay set.
        Iterator it = this.fonts.values().iterator();
        while (it.hasNext()) {
            ((GlyphCache) it.next()).dispose();
        }
        Texture texture1 = this.texture;
        if (texture1 != null) {
            if (texture1 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("texture");
            }
            texture1.getOnReload().removeListener(this.reloadListener);
        }
    }

    /**
     * Allocate and render texture. Returns a pair of coordinates of bitmap's upper left corner
     */
    public final Pair<Integer, Integer> allocateBitmap(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int textureSlotWidth = w + 1;

        // Wraps to a new row when the bitmap plus its gap would reach the region's right edge;
        // with region x 0 and width 512, cursorX 500 and w 20 give 521 >= 512, so it starts at x
        // 0, one pixel below the tallest bitmap of the row.
        if (this.cursorX + w + 1 >= this.textureWidth + this.margin) {
            this.cursorX = this.textureWidth;
            this.cursorY += this.rowHeight + 1;
            this.rowHeight = 0;
        }
        TextureManager textureManager = this.renderer.getTextureManager();
        Texture texture = this.texture;
        if (texture == null) {
            Intrinsics.throwUninitializedPropertyAccessException("texture");
        }
        int x = this.cursorX;
        int y = this.cursorY;
        textureManager.texSubImage2D(texture, x, y, bitmap);
        Pair<Integer, Integer> p = new Pair<>(x, y);
        this.cursorX = x + textureSlotWidth;
        this.rowHeight = Math.max(h, this.rowHeight);
        Texture texture2 = this.texture;
        if (texture2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("texture");
        }
        // Flags the texture's mipmaps as stale because its content just changed.
        texture2.invalidateMipMapsGenerated();
        return p;
    }

    /**
     * The same FontSpec returns the same cache, since the map is keyed by it.
     */
    public final GlyphCache getFont(FontSpec fontSpec) {
        Intrinsics.checkNotNullParameter(fontSpec, "style");
        GlyphCache font = this.fonts.get(fontSpec);
        if (font == null) {
            font = new GlyphCache(this, fontSpec);
            this.fonts.put(fontSpec, font);
        }
        return font;
    }

    public final Texture getTexture() {
        Texture texture1 = this.texture;
        if (texture1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("texture");
        }
        return texture1;
    }


    public final void initialize(SpriteAtlas spriteAtlas) {
        Intrinsics.checkNotNullParameter(spriteAtlas, "textureAtlas");
        Rect2 regionInfo = spriteAtlas.getRegionInfo("reserved");
        if (regionInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.textureWidth = (int)regionInfo.getX();
        this.textureHeight = (int)regionInfo.getY();
        this.margin = (int)regionInfo.getWidth();
        this.texture = spriteAtlas.getTexture();
        this.cursorX = this.textureWidth;
        this.cursorY = this.textureHeight;
        this.rowHeight = 0;
        Texture texture = this.texture;
        if (texture == null) {
            Intrinsics.throwUninitializedPropertyAccessException("texture");
        }
        texture.getOnReload().addListener(this.reloadListener);
    }


}
