package rs.lib.util

import java.util.Locale

/**
 * Text helpers: two-digit numbers for asset names ("moon_phase_07"), and which search texts are
 * long enough to send.
 */
class TextUtil {
    companion object {
        /**
         * At least two digits, e.g. 7 gives "07" and 12 gives "12".
         */
        @JvmStatic
        fun formatNumber(value: Int): String = String.format(Locale.US, "%02d", value)

        /**
         * Ideographic scripts say a place in one or two characters, so a short query is allowed
         * when the text has such a character.
         */
        @JvmStatic
        fun isShortQueryAllowed(text: String?): Boolean = text != null && text.any { isIdeographic(it) }

        private fun isIdeographic(c: Char): Boolean {
            val block = Character.UnicodeBlock.of(c)
            return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.HIRAGANA ||
                block == Character.UnicodeBlock.KATAKANA || block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
        }
    }
}
