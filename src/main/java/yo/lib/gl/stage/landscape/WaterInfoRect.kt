@file:JvmName("WaterInfoKt")

package yo.lib.gl.stage.landscape

/**
 * A rectangle as WaterInfo.formatRect writes it: "x, y, width, height"; groups 1 to 4 are the numbers.
 */
@JvmField
val RECT_REGEXP = Regex("""\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*""")
