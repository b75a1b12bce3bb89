package rs.lib.animator

/**
 * Blends two 0xAARRGGBB colours channel by channel.
 */
class ColorEvaluator {
    fun evaluate(fraction: Float, start: Int, end: Int): Int {
        var result = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val a = start shr shift and 0xff
            val b = end shr shift and 0xff
            result = result or ((a + ((b - a) * fraction).toInt()) and 0xff shl shift)
        }
        return result
    }
}
