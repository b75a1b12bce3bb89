package app.weather.current.items

import app.weather.common.NumericValue
import kotlin.math.ln

/**
 * The dew point, worked out from the temperature and the relative humidity (Magnus formula) on
 * update().
 */
class DewPoint(private val temperature: NumericValue, private val humidity: NumericValue) {
    var value = Float.NaN
        private set

    fun update() {
        val t = temperature.value
        val h = humidity.value
        if (t.isNaN() || h.isNaN() || h <= 0f) {
            value = Float.NaN
            return
        }
        val g = ln(h / 100f) + 17.62f * t / (243.12f + t)
        value = 243.12f * g / (17.62f - g)
    }

    fun hasValue(): Boolean = !value.isNaN()

    override fun toString(): String = value.toString()
}
