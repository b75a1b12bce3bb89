/*
 * Lays out a TextField's text as one texture sprite per glyph, splitting it into lines and
 * ordering right-to-left runs for display. layout drives the work: it asks wrapLine for each next
 * line, which wrapLine writes into the shared lineSpan. It then builds sprites for that span,
 * groups them into direction runs and positions them in a second pass. The sprites, line starts,
 * line widths, container and span all belong to the text field, so results land there directly.
 */
package app.text.field

import app.gl.TextureSprite
import java.util.Vector

class TextComposer(private val textField: TextField) {
    private val sprites: Vector<TextureSprite> = textField.sprites
    private val lineStarts: Vector<Int> = textField.lineStarts
    private val container = textField.textContainer
    private val lineWidths: Vector<Float>
    /**
     * Per-line runs, each packed as the length in the low 16 bits and the run type shifted left by
     * 16; rebuilt for every line.
     */
    private val lineWords = Vector<Int>()
    private val lineSpan: TextField.LineSpan
    private lateinit var text: String

    /**
     * Writes the next line within start until end to out as an exclusive span, or returns false
     * when only spaces and line breaks remain. Example: "ab  \ncd" from 0 gives span 0..2, with
     * the trailing spaces trimmed.
     */
    private fun wrapLine(start: Int, end: Int, gc: GlyphCache, out: TextField.LineSpan): Boolean {
        var start = start
        // skip leading spaces and line breaks
        var i = start
        while (i < end) {
            val c = this.text[i]
            if (c != ' ' && c != '\n' && c != '\r') {
                start = i
                break
            }
            i++
        }
        if (start >= end) {
            return false
        }
        var width: Float = 0.0f
        val maxWidth = this.textField.maxWidth
        i = start
        while (i < end) {
            var c = this.text[i]
            // On a line break, walk back to the last non-space character; text[start] is not
            // whitespace, so the walk stops by start at the latest.
            if ('\n' == c && i >= start) {
                var k = i
                while (true) {
                    c = this.text[k]
                    if ('\r' != c && ' ' != c && '\n' != c) {
                        out.start = start
                        out.end = k + 1
                        return true
                    }
                    if (k == start) {
                        break
                    }
                    k--
                }
            }
            var glyph: Glyph? = null
            // An Arabic character is measured together with the Arabic letters after it as one
            // shaped glyph, and i jumps to the group's last character. If the group reaches end,
            // measuring stops and the rest becomes the line.
            if (isArabicChar(c.code)) {
                var j = i + 1
                while (j < end) {
                    val next = this.text[j]
                    if (isArabicChar(next.code) && next.isLetter()) {
                        j++
                        continue
                    }
                    glyph = checkNotNull(gc.debugger).getGlyph(this.text.substring(i, j))
                    break
                }
                if (j == end) {
                    break
                }
                i = j - 1
            } else {
                glyph = gc.getGlyph(c.code)
            }
            if (glyph != null) {
                width += glyph.advance.toFloat()
                // A NaN maxWidth disables wrapping. Once the width is exceeded, break at the
                // nearest space before i, down to start + 1, excluding the space. Example: "hello
                // world" with advance 10 and maxWidth 65 overflows at index 6 and returns span
                // 0..5. If there is no such space, the check repeats on each later glyph.
                if (!java.lang.Float.isNaN(maxWidth) && width > maxWidth) {
                    var k = i - 1
                    val first = start + 1
                    if (k >= first) {
                        while (true) {
                            if (' ' == this.text[k]) {
                                out.start = start
                                out.end = k
                                return true
                            }
                            if (k == first) {
                                break
                            }
                            k--
                        }
                    }
                }
            }
            i++
        }
        out.start = start
        out.end = end

        return true
    }

    fun layout() {
        this.text = this.textField.text
        val gc = this.textField.fontManager.getFont(this.textField.style)
        val debugger = gc.debugger
        val len = this.text.length
        this.lineStarts.clear()
        this.lineWidths.clear()
        this.sprites.clear()
        this.container.removeChildren()
        var spriteCount = this.sprites.size
        val lineHeight = gc.lineHeight
        var width: Float = 0.0f
        var y = 0.0f
        var spriteIndex = 0
        var i = 0

        // One line per pass; the next search starts one past the span end, which skips the break
        // or space that ended the line.
        while (wrapLine(i, len, gc, this.lineSpan)) {
            // Index of the line's first sprite; the entry added after the loop closes the last
            // line.
            this.lineStarts.add(spriteIndex)
            this.lineWords.clear()
            var x = 0.0f
            val substring = this.text.substring(this.lineSpan.start, this.lineSpan.end)
            if (substring != "") {
                // runs: 0 = right-to-left, 1 = other, 2 = space
                var runType = 0
                var runLength = 0
                var prevType = -1
                var prevPrevType = -1
                var prevPrevLength = 0
                var prevLength = 0
                var j = this.lineSpan.start
                while (j < this.lineSpan.end) {
                    val char = this.text[j]
                    // Type 0 covers Java's right-to-left, right-to-left Arabic, embedding and
                    // override directionalities plus '%'; type 2 is a space, type 1 anything else.
                    var type = if (Character.getDirectionality(char.code).toInt() == 1
                        || Character.getDirectionality(char.code).toInt() == 2
                        || Character.getDirectionality(char.code).toInt() == 16
                        || Character.getDirectionality(char.code).toInt() == 17
                        || char == "%"[0]
                    ) 0 else 1
                    if (char == ' ') {
                        type = 2
                    }
                    if (x == 0.0f) {
                        runType = type
                    }
                    // A type change closes the current run. A left-to-right run preceded by a
                    // space run and another left-to-right run merges with both. So "ab cd"
                    // followed by Arabic is stored as one run of 5, not 2, 1 and 2.
                    if (runType != type) {
                        if (runType == 1 && prevType == 2 && prevPrevType == 1) {
                            // join two left-to-right runs separated by a space run
                            val size = this.lineWords.size
                            this.lineWords.removeAt(size - 1)
                            this.lineWords.removeAt(size - 2)
                            runLength += prevPrevLength + prevLength
                            prevType = -1
                            prevPrevLength = -1
                        } else {
                            prevPrevLength = prevLength
                        }
                        this.lineWords.add(runLength or (runType shl 16))
                        prevPrevType = prevType
                        prevType = runType
                        prevLength = runLength
                        runType = type
                        runLength = 0
                    }
                    // Lengths count sprites, not characters, because an Arabic cluster yields one
                    // sprite; placement walks sprites by these counts.
                    runLength++
                    val glyph: Glyph
                    // Arabic letters are shaped with the following Arabic characters up to the
                    // text end, and j moves to the last of them.
                    if (isArabicChar(char.code) && char.isLetter()) {
                        var k = j + 1
                        while (k < len) {
                            if (!isArabicChar(this.text[k].code)) {
                                break
                            }
                            k++
                        }
                        glyph = checkNotNull(debugger).getGlyph(this.text.substring(j, k))
                        j = k - 1
                    } else {
                        glyph = gc.getGlyph(char.code)
                    }
                    val b = spriteIndex >= spriteCount
                    if (b) {
                        TextureSprite(glyph.texture, true).also {
                            it.filtering = this.textField.filtering
                            this.sprites.add(it)
                            this.container.addChild(it)
                            spriteCount++
                        }
                    }
                    val s = this.sprites[spriteIndex]
                    if (!b) {
                        s.texture = glyph.texture
                    }
                    // x temporarily holds the glyph's step width; placement reads it back before
                    // overwriting it with the position.
                    s.x = (glyph.bearingLeft + glyph.advance).toFloat()
                    s.y = y - glyph.bearingTop
                    s.setColorTransform(this.textField.textColorTransform)
                    s.isVisible = true
                    x += glyph.advance.toFloat()
                    spriteIndex++
                    j++
                }

                if (runLength > 0) {
                    if (runType == 1 && prevType == 2 && prevPrevType == 1) {
                        val size = this.lineWords.size
                        this.lineWords.removeAt(size - 1)
                        this.lineWords.removeAt(size - 2)
                        runLength += prevPrevLength + prevLength
                    }
                    this.lineWords.add(runLength or (runType shl 16))
                }
                // place runs from the end of the line, keeping the order inside left-to-right runs
                var last = spriteIndex - 1
                x = 0.0f
                val wordCount = this.lineWords.size
                var w = 0
                // Runs are placed from the line's last run to its first, starting at x 0, so the
                // line reads right to left at run level. Type 1 runs keep their sprite order, and
                // the other run types are reversed. Example: a lone three-sprite Arabic run puts
                // its third sprite at x 0.
                while (w < wordCount) {
                    val word = this.lineWords[wordCount - w - 1]
                    val direction = word shr 16
                    val count = word and 0xffff
                    var k = 0
                    while (k < count) {
                        val s2 = this.sprites[last - if (direction == 1) count - k - 1 else k]
                        val advance = s2.x
                        s2.x = x
                        x += advance
                        k++
                    }
                    last -= count
                    w++
                }
            }
            val y2 = y + lineHeight
            // After placement, x is the pen position past the last sprite and serves as the line
            // width; an empty span leaves it at 0.
            val lineWidth = Math.abs(x)
            this.lineWidths.add(lineWidth)
            width = lineWidth.coerceAtLeast(width)
            y = y2
            i = this.lineSpan.end + 1
        }
        this.textField.width = width
        this.textField.height = y
        this.textField.needsRender = true
        this.lineStarts.add(spriteIndex)
    }

    /**
     * True when the code point lies in any listed inclusive decimal range; 65, for example,
     * matches none and gives false.
     */
    private fun isArabicChar(unicode: Int): Boolean {
        if (1536 <= unicode && 1791 >= unicode) {
            return true
        }
        if (1872 <= unicode && 1919 >= unicode) {
            return true
        }
        if (2208 <= unicode && 2303 >= unicode) {
            return true
        }
        if (64336 <= unicode && 65023 >= unicode) {
            return true
        }
        if (65136 <= unicode && 65279 >= unicode) {
            return true
        }
        if (68224 <= unicode && 68255 >= unicode) {
            return true
        }
        if (68192 <= unicode && 68223 >= unicode) {
            return true
        }
        return if (126464 <= unicode && 126719 >= unicode) {
            true
        } else 64336 <= unicode && 65023 >= unicode
    }

    /**
     * Bound to the field's own objects, so layout and wrapLine write directly into the field.
     */
    init {
        lineWidths = textField.lineWidths
        lineSpan = textField.lineSpan
    }
}
