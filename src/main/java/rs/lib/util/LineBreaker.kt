package rs.lib.util

/**
 * Where a line of text may break: at white space, or after any ideographic character (Chinese,
 * Japanese and Korean text has no spaces between words).
 */
class LineBreaker {
    fun isWordBreak(c: Char): Boolean = c.isWhitespace()

    fun isBreakChar(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.HIRAGANA ||
            block == Character.UnicodeBlock.KATAKANA || block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
            block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
    }

    companion object {
        @JvmField
        val instance = LineBreaker()
    }
}
