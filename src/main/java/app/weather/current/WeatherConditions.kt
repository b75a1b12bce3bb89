package app.weather.current

/**
 * Whether the weather lets people stay out in the street: a thunderstorm, hail or heavy rain or
 * snow keeps them in; light or regular rain and snow don't (they walk under umbrellas).
 */
class WeatherConditions(private val weather: CurrentWeather) {
    fun isGood(): Boolean {
        val sky = weather.sky
        if (sky.thunder.isActive()) return false
        val precipitation = sky.precipitation
        if (precipitation.isHail()) return false
        return !(precipitation.isActive() && precipitation.intensity == "heavy")
    }
}
