/*
 * Draws single characters of one font style into small bitmaps on demand, keeps them per code
 * point, and places each bitmap into a texture held by the font manager. getGlyph is the entry
 * point: on a miss it calls createGlyph, which measures the character with textPaint and draws it
 * through the shared canvas, and then it calls createTexture whenever the glyph has no texture.
 * invalidateTextures drops only the textures, so bitmaps are re-placed on the next lookup without
 * being drawn again, while dispose recycles the bitmaps. The paint, canvas and one-element buffers
 * are reused by every call, so calls must not overlap.
 */
package app.text.field

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.SparseArray
import app.core.DeviceProfile
import app.gl.TextureFrame
import rs.lib.mp.Density
import rs.lib.mp.display.Rect2
import rs.lib.mp.cache.FontSpec
import rs.lib.mp.cache.StateHolder
import rs.lib.mp.locale.LocaleStrings

class GlyphCache(
    private val fontManager: StateHolder,
    style: FontSpec
) {
    val paint = Paint()
    val textPaint = TextPaint()
    val canvas: Canvas = Canvas()
    private val bounds = Rect()
    /**
     * One-character buffers reused for each measurement, so no array is allocated per glyph.
     */
    private val charBuffer = CharArray(1)
    private val advanceBuffer = FloatArray(1)
    private val widths = FloatArray(1024)
    private val glyphs = SparseArray<Glyph>()
    /**
     * Font ascent is negative (above the baseline), so lineHeight adds both parts, e.g. ascent -38
     * and descent 10 give 48.
     */
    val ascent: Int
    private val descent: Int
    val debugger: TextGlyphRenderer?

    val lineHeight: Int get() = descent - ascent

    init {
        val typeface = Typeface.create(style.name, Typeface.NORMAL)
        paint.color = 0
        paint.style = Paint.Style.FILL
        textPaint.typeface = typeface
        textPaint.isAntiAlias = true
        textPaint.color = 0xFFFFFFFF.toInt()
        textPaint.textSize = style.size.toFloat()
        val metrics = textPaint.fontMetricsInt
        this.ascent = metrics.ascent
        this.descent = metrics.descent
        this.debugger = if (LocaleStrings.isRtlLayout) TextGlyphRenderer(this) else null
    }

    /**
     * Sizes the bitmap to the ink bounds plus a fontScale margin on every side and draws the
     * character so its ink starts at (fontScale, fontScale). For example, fontScale 3 and bounds
     * left 1, top -20, 10x20 give a 16x26 bitmap with the baseline at x 2, y 23, and bearingLeft
     * 4. bearingTop becomes 23 + ascent, so TextField can place the bitmap relative to the line's
     * ascent.
     */
    private fun createGlyph(ch: Int): Glyph {
        Character.toChars(ch, charBuffer, 0)
        textPaint.getTextWidths(charBuffer, 0, 1, advanceBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        val left = bounds.left
        val top = bounds.top
        val letterW = bounds.width()
        val letterH = bounds.height()
        var advance = advanceBuffer[0].toInt()
        // Bitmap.createBitmap rejects a zero size, so a zero advance is raised to 1 for the blank
        // bitmap.
        if (advance == 0) {
            advance = 1
        }

        // Margin in pixels kept on each side of the drawn glyph
        val fontScale = (Density.instance.getScaleFactor(DeviceProfile.sizeClass) + 2).toInt()
        // Blank glyphs get an empty bitmap as wide and as high as their advance
        val space = Character.isWhitespace(ch) || letterW == 0 || letterH == 0
        val bmpW: Int
        val bmpH: Int
        if (space) {
            bmpH = advance
            bmpW = advance
        } else {
            val padding = fontScale * 2
            bmpW = letterW + padding
            bmpH = letterH + padding
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=$letterW, letterH=$letterH, text=${String(charBuffer)} bitmap width and height must be > 0")
            }
        }
        val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val frame = Glyph(bitmap)
        frame.advance = advance
        if (!space) {
            frame.bearingLeft = fontScale + left
            frame.bearingTop = -top + ascent + fontScale
        }
        // Shared by all caches: counts bitmaps created here and not yet recycled in dispose.
        liveBitmapCount++
        canvas.setBitmap(frame.bitmap)
        canvas.drawRect(0f, 0f, bmpW.toFloat(), bmpH.toFloat(), paint)
        if (!space) {
            canvas.drawText(charBuffer, 0, 1, (fontScale - left).toFloat(), (fontScale - top).toFloat(), textPaint)
        }
        return frame
    }

    /**
     * The rect pairs the position returned by allocateBitmap with the bitmap's own width and
     * height.
     */
    fun createTexture(frame: Glyph): TextureFrame {
        val bitmap = frame.bitmap
        val manager = fontManager as FontManager
        val position = manager.allocateBitmap(bitmap)
        val rect = Rect2(position.first.toFloat(), position.second.toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat())
        return TextureFrame(manager.getTexture(), rect)
    }

    /**
     * Recycles every cached bitmap and drops its texture, lowering the shared live-bitmap count
     * once per glyph.
     */
    fun dispose() {
        for (i in 0 until glyphs.size()) {
            val frame = glyphs.valueAt(i)
            frame.bitmap.recycle()
            liveBitmapCount--
            frame.texture = null
        }
    }

    /**
     * Keeps the bitmaps, so the next getGlyph for each character only places it in a texture
     * again.
     */
    fun invalidateTextures() {
        for (i in 0 until glyphs.size()) {
            glyphs.valueAt(i).texture = null
        }
    }

    /**
     * Keyed by code point; the texture is created lazily even for glyphs already in the map.
     */
    fun getGlyph(ch: Int): Glyph {
        var frame = glyphs.get(ch)
        if (frame == null) {
            frame = createGlyph(ch)
            glyphs.put(ch, frame)
        }

        if (frame.texture == null) {
            frame.texture = createTexture(frame)
        }
        return frame
    }

    companion object {
        private var liveBitmapCount = 0
    }
}
