package rs.lib.util

/**
 * Text of numbers for logs and debug output.
 */
class StringUtil {
    companion object {
        /**
         * Upper-case hex of the low bits, padded with zeros to digits, e.g. toHex(255, 6) = "0000FF".
         */
        @JvmStatic
        fun toHex(value: Int, digits: Int): String = Integer.toHexString(value).uppercase().padStart(digits, '0').takeLast(digits)

        /**
         * "#RRGGBB" of an RGB color.
         */
        @JvmStatic
        fun formatColor(color: Int): String = "#" + toHex(color and 0xFFFFFF, 6)

        @JvmStatic
        fun formatHash(hash: Int): String = toHex(hash, 8)
    }
}
