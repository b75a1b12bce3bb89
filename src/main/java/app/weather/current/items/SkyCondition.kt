package app.weather.current.items

/**
 * The sky's condition as the landscape and the notifications read it: the cloud state's word
 * ("clear", "partlyCloudy", "mostlyCloudy", "overcast") and whether fog, a storm or rain is on.
 */
class SkyCondition(private val sky: Sky2) {
    fun getValue(): String? = sky.state.value

    fun getSummary(): String? = sky.state.value

    fun isFog(): Boolean = sky.phenom.value == "fog"

    fun isStorm(): Boolean = sky.thunder.isActive()

    fun isRain(): Boolean = sky.precipitation.isRain()
}
