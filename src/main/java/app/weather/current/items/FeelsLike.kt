package app.weather.current.items

import app.weather.common.NumericValue
import kotlin.math.exp
import kotlin.math.pow

/**
 * The temperature as it feels: the provider's value when it gives one, else the wind chill below
 * 10 C with wind, the heat index from 27 C, or the temperature itself.
 */
class FeelsLike(
    private val temperature: NumericValue,
    private val humidity: NumericValue,
    private val wind: Wind
) {
    private val provided = NumericValue()
    private var computed = Float.NaN
    private var stale = true

    val value: Float
        get() {
            if (provided.hasValue()) return provided.value
            if (stale) {
                computed = compute()
                stale = false
            }
            return computed
        }

    /**
     * The provider's value, which parsing fills in.
     */
    fun feelsValue(): NumericValue = provided

    fun hasValue(): Boolean = !value.isNaN()

    fun invalidate() {
        stale = true
    }

    fun clear() {
        provided.clear()
        stale = true
    }

    fun copyFrom(other: FeelsLike) {
        provided.copyFrom(other.provided)
        stale = true
    }

    private fun compute(): Float {
        val t = temperature.value
        if (t.isNaN()) return Float.NaN
        val v = wind.speed.value * 3.6f
        if (t <= 10f && !v.isNaN() && v > 4.8f) {
            val p = v.toDouble().pow(0.16).toFloat()
            return 13.12f + 0.6215f * t - 11.37f * p + 0.3965f * t * p
        }
        val h = humidity.value
        if (t >= 27f && !h.isNaN()) {
            // the humidex: temperature plus the effect of the water vapour's pressure
            val e = 6.112f * exp(17.67f * t / (t + 243.5f)) * h / 100f
            return t + 0.5555f * (e - 10f)
        }
        return t
    }

    override fun toString(): String = value.toString()
}
