/*
 * Lays a string out as one texture sprite per character, wrapping at maxWidth, stopping after
 * maxLineCount lines, aligning lines, tinting them and optionally drawing a shadow copy behind
 * them. Setters only mark the layout dirty; update runs later, when width or height is read or in
 * doUpdateTransform, and after it syncSprites copies the visible sprites into a shadow layer.
 * Sprites are pooled by index: layout reuses them in order and hides the surplus instead of
 * removing it. Glyphs come from the GlyphCache for the current style, and a listener on the font
 * manager's value marks the layout dirty while the field is on stage. In right-to-left layout,
 * update hands the work to TextComposer.
 */
package app.text.field

import app.core.DebugLog
import app.gl.GlStage
import app.gl.TextureSprite
import rs.lib.gl.display.Shadow
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.cache.FontSpec
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.locale.LocaleStrings
import rs.lib.util.CommonUtils
import rs.lib.util.LineBreaker
import java.util.Vector

class TextField(
    val fontManager: FontManager,
    text: String,
    style: FontSpec
) : DisplayObjectContainer() {

    /**
     * Unlike the other setters, this one marks the layout dirty even when the same style is set
     * again.
     */
    var style: FontSpec = style
    set(value) {
        field = value
        markDirty()
    }

    var text: String = text
        set(value) {
            if (field == value) return
            field = value
            markDirty()
    }
    // -1 and 0 keep lines left-aligned, 2 aligns them right, other values center them
    @JvmField
    var alignment = -1
    /**
     * Set by update and by the shadow setter; doUpdateTransform consumes it by running
     * syncSprites.
     */
    var needsRender = false
    private var needsLayout = false
    /**
     * Applied only when a sprite is first created; pooled sprites keep their earlier filtering.
     */
    var filtering = -1
    /**
     * Entries 4 to 6 hold the red, green and blue multipliers derived from color; the whole array
     * is handed to each text sprite.
     */
    var textColorTransform = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)
    /**
     * Looked up from fontManager on every access, so a style change takes effect at the next
     * layout.
     */
    val glyphCache: GlyphCache get() = fontManager.getFont(style)
    var letterSpacing = 0f
    set(v) {
        if (field == v) return
        field = v
        markDirty()
    }
    /**
     * -1 means no line limit.
     */
    var maxLineCount = -1
    set(value) {
        if (field == value) return
        field = value
        markDirty()
    }
    /**
     * NaN disables wrapping; any other value is compared with the running advance sum in
     * findBreak.
     */
    var maxWidth = Float.NaN
    set(value) {
        if (field == value) return
        field = value
        markDirty()
    }
    private var widthValue = 0f
    private var heightValue = 0f
    /**
     * Reading width or height runs a pending layout first; a written value is replaced by the next
     * layout.
     */
    var width: Float get() {
        if (needsLayout) {
            update()
            needsLayout = false
        }
        return widthValue
    }
    set(value) {
        if (widthValue == value) return
        widthValue = value
    }
    var height: Float get() {
        if (needsLayout) {
            update()
            needsLayout = false
        }
        return heightValue
    }
    set(value) {
        if (heightValue == value) return
        heightValue = value
    }

    var shadow: Shadow? = null
        set(shadow) {
            if (CommonUtils.safeEquals(shadow, field)) return
            field = shadow
            needsRender = true
        }


    /**
     * Reused output of findBreak: half-open range of the current line in text.
     */
    val lineSpan = LineSpan()
    /**
     * Right edge of each line's last sprite, in the same order as lineStarts.
     */
    val lineWidths = Vector<Float>()
    /**
     * Index in sprites of each line's first sprite; alignment appends the total as an end marker.
     */
    val lineStarts = Vector<Int>()
    val sprites = Vector<TextureSprite>()
    /**
     * Pooled shadow copies, matched by index to the visible text sprites.
     */
    private val renderedSprites = Vector<TextureSprite>()
    val textContainer = DisplayObjectContainer()
    /**
     * Created on first use at child index 0, so shadows draw below textContainer.
     */
    private var glyphContainer: DisplayObjectContainer? = null
    private var debugger: TextComposer? = null

    private val fontListener = EventListener<Event> {
        markDirty()
    }

    init {
        isUpdateEnabled = true
        addChild(textContainer)
        // Goes through the style setter so the first read or transform update runs a layout.
        this.style = style
        this.debugger = if (LocaleStrings.isRtlLayout) TextComposer(this) else null
    }

    /**
     * Takes the font manager from the global stage and casts it to FontManager.
     */
    constructor(style: FontSpec) : this(GlStage.instance.fontManager as FontManager, style)

    constructor(fontManager: FontManager, style: FontSpec) : this(fontManager, "", style)

    private fun markDirty() {
        needsLayout = true
    }

    /**
     * Finds the next line from start1, skipping leading spaces and line breaks. Returns false when
     * only those remain; otherwise sets outSpan to [start, end) and returns true.
     */
    private fun findBreak(start1: Int, end1: Int, font: GlyphCache, outSpan: LineSpan): Boolean {
        // Example: "ab cd" with advance 10, no spacing and maxWidth 35 overflows at 'c' (x 40). If
        // 'c' is neither a break nor a word-break char, the look-back finds the space at 2, so the
        // line is [0, 2), and the next call skips the space and starts at 3. When no space, dash,
        // slash or dot is found, scanning simply continues, so a line can run past maxWidth until
        // a later char allows a break.
        var start = start1
        for (i in start1..<end1) {
            val c = text[i]
            if (c == ' ' || c == '\n' || c == '\r') {
                // skip
            } else {
                start = i
                break
            }
        }
        if (start >= end1) {
            return false
        }
        var x = 0f
        val maxWidth = this.maxWidth
        for (i in start..<end1) {
            var ch = text[i]
            // The line ends after the last non-blank char before the line feed, so trailing spaces
            // are left out; the next call skips them and the line feed.
            if ('\n' == ch && i >= start) {
                // Look back for the last non-blank character before the line feed
                var j = i
                while (true) {
                    ch = text[j]
                    if ('\r' != ch && ' ' != ch && '\n' != ch) {
                        outSpan.start = start
                        outSpan.end = j + 1
                        return true
                    }
                    if (j == start) {
                        break
                    }
                    j--
                }
            }

            val charCode = ch.code
            // Letter spacing is added only between characters, not before the first one of a line.
            x += font.getGlyph(charCode).advance + if (i > start) letterSpacing else 0f
            if (!maxWidth.isNaN() && x > maxWidth) {
                val lineBreaker = LineBreaker.instance
                if (lineBreaker.isBreakChar(ch) || lineBreaker.isWordBreak(ch)) {
                    outSpan.start = start
                    outSpan.end = i
                    // A single char that overflows on its own is still taken, so each call
                    // consumes at least one char and layout always progresses.
                    if (start == i) {
                        outSpan.end++
                    }
                    return true
                }

                // Break at the last space, dash, slash or dot of the line
                var k = i - 1
                while (k >= start + 1) {
                    val c3 = text[k]
                    if (' ' == c3 || '-' == c3 || '/' == c3 || '.' == c3) {
                        outSpan.start = start
                        outSpan.end = k
                        return true
                    }
                    if (k == start + 1) {
                        break
                    }
                    k--
                }
            }
        }
        outSpan.start = start
        outSpan.end = end1
        return true
    }

    /**
     * Splits super.color into the multipliers, e.g. 0xFF8000 gives 1.0, about 0.502 and 0. Hidden
     * sprites are skipped; update sets the transform on each sprite it shows.
     */
    private fun applyColor() {
        val color = super.color
        textColorTransform[4] = ((color shr 16) and 0xff) / 255f
        textColorTransform[5] = ((color shr 8) and 0xff) / 255f
        textColorTransform[6] = (color and 0xff) / 255f
        val count = sprites.size
        
        for (i in 0 until count) {
            val sprite = sprites[i]
            if (sprite.isVisible) {
                sprite.setColorTransform(this.textColorTransform)
            }
        }
    }

    /**
     * Without a shadow, every shadow copy is hidden. Otherwise each visible text sprite is
     * mirrored with the shadow's offset, color and alpha, and leftover copies are hidden.
     */
    private fun syncSprites() {
        val shadow = this.shadow
        if (shadow == null) {
            val count = renderedSprites.size
            for (i in 0 until count) {
                renderedSprites[i].isVisible = false
            }
            return
        }

        val spriteCount = sprites.size
        var visCount = 0
        // Counts only the leading run of visible sprites; update shows sprites 0 to spriteCount -
        // 1 and hides the rest, so the run is the sprites in use.
        run {
            var i = 0
            while (i < spriteCount && sprites[i].isVisible) {
                visCount += 1
                i++
            }
        }

        val rCount = renderedSprites.size
        for (i in 0 until visCount) {
            val sprite = sprites[i]
            val frame = sprite.getTexture()
            val isNew = i >= rCount
            if (isNew) {
                val rs = TextureSprite(frame)
                renderedSprites.add(rs)
                var cont = glyphContainer
                if (cont == null) {
                    cont = DisplayObjectContainer()
                    addChildAt(cont, 0)
                    glyphContainer = cont
                }
                cont.addChild(rs)
            }
            val rs = renderedSprites[i]
            if (!isNew) {
                rs.setTexture(frame)
            }
            rs.x = sprite.x + shadow.offsetX
            rs.y = sprite.y + shadow.offsetY
            rs.scaleX = sprite.scaleX
            rs.scaleY = sprite.scaleY
            rs.color = shadow.color
            rs.alpha = shadow.alpha
            rs.isVisible = true
        }

        if (rCount > visCount) {
            var i = visCount
            while (i < rCount) {
                renderedSprites[i].isVisible = false
                i++
            }
        }
    }

    /**
     * Builds each line from findBreak: every character reuses or creates the sprite at the next
     * index, x is the pen position plus bearingLeft, and y is the line top minus bearingTop. y
     * advances by lineHeight per line, and maxX tracks the widest right edge, giving width and
     * height.
     */
    private fun update() {
        if (LocaleStrings.isRtlLayout) {
            debugger?.layout()
            return
        }
        val font = glyphCache
        val textLength = text.length
        lineStarts.clear()
        lineWidths.clear()
        val currentSpriteCount = sprites.size
        val lineHeight = font.lineHeight
        var maxX = 0f
        var baseStart = 0
        var spriteCount = 0
        var y = 0f
        while (findBreak(baseStart, textLength, font, lineSpan)) {
            val firstSpriteIndex = spriteCount
            var posX = 0f
            var lineRight = 0f
            lineStarts.add(firstSpriteIndex)
            val start = lineSpan.start
            val end = lineSpan.end
            for (ci in start until end) {
                val c = text[ci]
                val glyphFrame = font.getGlyph(c.code)
                // Sprites beyond the existing pool are created and added to textContainer; earlier
                // ones just get the new texture.
                val isNew = spriteCount >= currentSpriteCount
                if (isNew) {
                    val sprite = TextureSprite(glyphFrame.texture, true)
                    sprite.setFiltering(filtering)
                    sprites.add(sprite)
                    textContainer.addChild(sprite)
                }
                val sprite = sprites[spriteCount]
                if (!isNew) {
                    sprite.setTexture(glyphFrame.texture)
                }
                sprite.x = posX + glyphFrame.bearingLeft
                sprite.y = y - glyphFrame.bearingTop
                sprite.setColorTransform(textColorTransform)
                sprite.isVisible = true
                posX += glyphFrame.advance + letterSpacing
                lineRight = sprite.x + sprite.getWidth()
                spriteCount++
            }
            y += lineHeight
            try {
                lineWidths.add(lineRight)
            } catch (e: OutOfMemoryError) {
                DebugLog.analyticsAssert2("TextField.OutOfMemoryError", "posY=$y, textToMeasure=${text}")
            }
            // Caps layout at 1000 lines, reporting the text and stopping.
            if (lineWidths.size > 1000) {
                DebugLog.reportIllegalState("LineWidths.size() is too long", "posY=$y, textToMeasure=${text}")
                break
            }
            maxX = lineRight.coerceAtLeast(maxX)
            baseStart = lineSpan.end
            // Skips one space at the break point; findBreak also skips any further spaces.
            if (baseStart < text.length && text[baseStart] == ' ') {
                baseStart++
            }
            if (maxLineCount != -1 && lineStarts.size >= maxLineCount) {
                break
            }
        }

        if (currentSpriteCount > spriteCount) {
            var i = spriteCount
            while (i < currentSpriteCount) {
                sprites[i].isVisible = false
                i++
            }
        }
        needsRender = true
        // Only 0 and -1 leave lines unshifted. Alignment 2 shifts each line by its own width so it
        // ends at x 0; other values center it within the widest line, e.g. maxX 100 and a 60-wide
        // line shift by 20.
        val align = if (alignment == -1) 0 else alignment
        if (align != 0) {
            // The end marker makes line i span sprites [lineStarts[i], lineStarts[i + 1]).
            lineStarts.add(spriteCount)
            val lineCount = lineStarts.size - 1
            var i = 0
            while (i < lineCount) {
                val startIndex = lineStarts[i]
                val endIndex = lineStarts[i + 1]
                val lineWidth = lineWidths[i]
                val shift = if (align == 2) -lineWidth else maxX / 2f - lineWidth / 2f
                var k = startIndex
                while (k < endIndex) {
                    val sprite = sprites[k]
                    sprite.x = sprite.x + shift
                    k++
                }
                i++
            }
        }
        if (widthValue != maxX || heightValue != y) {
            widthValue = maxX
            heightValue = y
        }
    }

    override fun doStageAdded() {
        // While on stage, a change to the font manager's value triggers a new layout.
        fontManager.value.addListener(fontListener)
    }

    override fun doStageRemoved() {
        fontManager.value.removeListener(fontListener)
    }

    /**
     * Layout must run first, because syncSprites mirrors the visibility and positions that update
     * sets.
     */
    override fun doUpdateTransform() {
        if (needsLayout) {
            update()
            needsLayout = false
        }
        if (needsRender) {
            syncSprites()
            needsRender = false
        }
    }

    override var color: Int
        get() {
        val r = (textColorTransform[4] * 255).toInt() and 0xff
        val g = (textColorTransform[5] * 255).toInt() and 0xff
        val b = (textColorTransform[6] * 255).toInt() and 0xff
        return r shl 16 or (g shl 8) or b
    }
        set(c) {
        // The change is checked against super.color, then the tint is pushed to the visible
        // sprites at once, without a new layout.
        if (super.color == c) return
        super.color = c
        applyColor()
    }

    class LineSpan {
        var start = 0
        var end = 0
    }

    companion object
}
