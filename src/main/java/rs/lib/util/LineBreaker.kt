package rs.lib.util

/**
 * Where a line of text may break. Text in scripts written without spaces (Chinese, Japanese)
 * may break before any of its characters; other text breaks at white space.
 */
class LineBreaker {
    fun isBreakChar(c: Char): Boolean {
        return when (Character.UnicodeBlock.of(c)) {
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
            Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
            Character.UnicodeBlock.HIRAGANA,
            Character.UnicodeBlock.KATAKANA,
            Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS -> true
            else -> false
        }
    }

    fun isWordBreak(c: Char): Boolean = Character.isWhitespace(c)

    companion object {
        @JvmStatic
        val instance = LineBreaker()
    }
}
