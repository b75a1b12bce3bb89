package app.weather.current.items

import app.weather.common.NumericValue

/**
 * How far one sees, in metres: the value the provider gives, else worked out from the sky's
 * phenomenon (fog, mist, haze...) once it is marked stale.
 */
class Visibility {
    @JvmField
    val value = NumericValue()
    private var sky: Sky2? = null
    private var derived = Float.NaN
    private var stale = true

    fun bindSky(sky: Sky2) {
        this.sky = sky
        stale = true
    }

    fun markStale() {
        stale = true
    }

    fun isProvided(): Boolean = value.hasValue()

    /**
     * The distance in metres, NaN when neither the provider nor the sky tells it.
     */
    fun getFloatValue(): Float {
        if (value.hasValue()) return value.value
        if (stale) {
            derived = when (sky?.phenom?.value) {
                "fog" -> 500f
                "mist" -> 2000f
                "haze", "smoke", "dust", "sand" -> 5000f
                else -> Float.NaN
            }
            stale = false
        }
        return derived
    }

    fun clear() {
        value.clear()
        stale = true
    }

    fun assignFrom(other: Visibility) {
        value.copyFrom(other.value)
        stale = true
    }

    fun interpolateFrom(other: Visibility, fraction: Float) {
        val from = getFloatValue()
        val to = other.getFloatValue()
        if (to.isNaN()) return
        value.value = if (from.isNaN()) to else from + (to - from) * fraction
    }

    override fun toString(): String = getFloatValue().toString()
}
