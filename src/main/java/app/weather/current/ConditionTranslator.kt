/*
 * Translates comma-separated weather condition text into the current locale, one piece at a time.
 * translate caches each full input string and, on its first call, subscribes to
 * LocaleStrings.localeChanged so that the cache is emptied whenever the locale changes. Each piece
 * is peeled apart in a fixed order: an intensity prefix, a surface prefix, an "In Vicinity" suffix
 * and a precipitation suffix. Whatever is left is looked up as a sky phrase. The translated parts
 * are then joined back together, and sky text with no entry is kept as it came.
 */
package app.weather.current

import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

object ConditionTranslator {
    /**
     * This is the suffix matched in the source text, while inVicinityLabel is the key passed to
     * LocaleStrings.translate for it.
     */
    private var inVicinityText = "In Vicinity"
    private var inVicinityLabel = "In Vicinity"
    /**
     * Keyed by the whole raw input string, so "Rain, Fog" and "Rain,Fog" are cached and translated
     * separately.
     */
    private var translationCache = HashMap<String, String>()
    private var clearListener: EventListener<Event>? = null

    @JvmStatic
    fun translate(text: String): String {
        // The listener is created and registered only on the first call, and later calls find it
        // non-null and skip this block.
        if (clearListener == null) {
            clearListener = EventListener {
                translationCache.clear()
            }
            LocaleStrings.localeChanged.addListener(clearListener!!)
        }
        var result = translationCache[text]
        if (result != null) return result
        result = translateList(text)
        translationCache[text] = result

        return result
    }

    private fun translateList(condition: String): String {
        // Splits on bare commas and leaves trimming to translateCondition. For example, "Light
        // Rain, Fog In Vicinity" gives "Light Rain" and " Fog In Vicinity", which are translated
        // separately and joined again with ", ".
        val parts = condition.split(",")
        var result = ""
        for (part in parts) {
            val item = translateCondition(part)
            // The separator is added only once something has already been appended, so no comma
            // leads the result.
            if ("" != result) {
                result += ", "
            }
            result += item
        }
        return result
    }

    private fun translateCondition(srcCondition: String): String {
        var condition = srcCondition.trim()
        // Intensity and surface prefixes and vicinity and precipitation suffixes are split off, the rest is translated as sky
        var intenstiyTranslation: String? = null;
        // indexOf == 0 is a plain prefix test, and the first matching key wins. For example,
        // "Heavy Snow" records the "Heavy" translation and leaves "Snow".
        for (entry in intensityMap) {
            if (condition.indexOf(entry.key) == 0) {
                intenstiyTranslation = LocaleStrings.translate(entry.value)
                condition = condition.substring(entry.key.length).trim()
                break
            }
        }
        var surfaceTranslation: String? = null;
        for (entry in surfaceMap) {
            if (condition.indexOf(entry.key) == 0) {
                surfaceTranslation = LocaleStrings.translate(entry.value)
                condition = condition.substring(entry.key.length).trim()
                break
            }
        }
        var vicinityTranslation: String? = null;
        val vicinityIndex = condition.lastIndexOf(inVicinityText)
        // This is a suffix test done in floats. For "Fog In Vicinity" (length 15) and the
        // 11-character suffix, lastIndexOf returns 4 and 15 - 11 = 4, so "Fog" remains. The -1
        // check rejects text that has no suffix at all.
        if (vicinityIndex.toFloat() == condition.length.toFloat() - inVicinityText.length && vicinityIndex != -1) {
            vicinityTranslation = LocaleStrings.translate(inVicinityLabel)
            condition = condition.substring(0, vicinityIndex).trim()
        }
        var precipitationTranslation: String? = null
        // "Snow Showers" is kept whole so that it reaches skyMap as its own phrase instead of
        // becoming "Snow" plus a shower suffix.
        if (condition != "Snow Showers") {
            for (entry in precipitationMap) {
                val index = condition.lastIndexOf(entry.key)
                // index != 0 keeps a bare "Showers" or "Drizzle" as sky text instead of stripping
                // it to nothing. For example, in "Rain Showers" (length 12), "Showers" sits at 5 =
                // 12 - 7, which leaves "Rain".
                if (index.toFloat() == condition.length.toFloat() - entry.key.length && index != -1 && index != 0) {
                    precipitationTranslation = LocaleStrings.translate(entry.value)
                    condition = condition.substring(0, index).trim()
                    break
                }
            }
        }
        var translation: String? = null
        // Text not found in skyMap stays untranslated but still gets its translated prefixes and
        // suffixes.
        if (skyMap[condition] != null) {
            translation = LocaleStrings.translate(skyMap[condition] as String)
        }
        if (translation != null) {
            condition = translation
        }
        // Parts are joined with spaces in this order: intensity, surface, sky, precipitation,
        // vicinity.
        var result = ""
        if (intenstiyTranslation != null) {
            result += intenstiyTranslation + " "
        }
        if (surfaceTranslation != null) {
            result += surfaceTranslation + " "
        }
        result += condition
        if (precipitationTranslation != null) {
            result += " " + precipitationTranslation
        }
        if (vicinityTranslation != null) {
            result += " " + vicinityTranslation
        }
        return result
    }

    /**
     * Keys are the English words matched in the input, and values are the keys handed to
     * LocaleStrings.translate.
     */
    private val intensityMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Light"] = "Light"
        result["Heavy"] = "Heavy"
        result
    }

    private val surfaceMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Shallow"] = "Shallow"
        result["Partial"] = "Partial"
        result["Patches"] = "Patches"
        result["Freezing"] = "Freezing"
        result["Blowing"] = "Blowing"
        result["Low Drifting"] = "Low Drifting"
        result
    }

    private val precipitationMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Showers"] = "Shower"
        result["Drizzle"] = "Drizzle"
        result
    }

    /**
     * Several source phrases share one translation key; for example, "Overcast" uses "Cloudy".
     */
    private val skyMap: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        result["Clear"] = "Clear"
        result["Fair"] = "Fair"
        result["Cloudy"] = "Cloudy"
        result["Overcast"] = "Cloudy"

        result["Rain"] = "Rain"
        result["Sleet"] = "Sleet"
        result["Snow"] = "Snow"
        result["Showers"] = "Shower"
        result["Hail"] = "Hail"
        result["Thunderstorm"] = "Thunderstorm"
        result["Fog"] = "Fog"
        result["Mist"] = "Mist"

        result["Smoke"] = "Smoke"
        result["Sand"] = "Sand"
        result["Haze"] = "Haze"
        result["Spray"] = "Spray"
        result["Drizzle"] = "Drizzle"

        result["Snow And Thunder"] = "Snow And Thunder"
        result["Thunderstorm Rain"] = "Rain And Thunder"
        result["Thunderstorms and Rain"] = "Rain And Thunder"
        result["Sleet Showers"] = "Sleet Showers"
        result["Snow Showers"] = "Snow Showers"
        result["Partly Cloudy"] = "Partly Cloudy"
        result["Mostly Cloudy"] = "Mostly Cloudy"
        result["Showers With Thunder"] = "Shower With Thunder"
        result["Rain And Thunder"] = "Rain And Thunder"
        result["Snow Grains"] = "Snow Grains"
        result["Ice Crystals"] = "Ice Crystals"
        result["Ice Pellets"] = "Ice Pellets"
        result["Small Hail"] = "Small Hail"
        result["Unknown Precipitation"] = "Unknown Precipitation"
        result["Volkanic Ash"] = "Volkanic Ash"
        result["Widespread Dust Haze"] = "Widespread Dust Haze"
        result["Well Developed Dust / Sand Whirls"] = "Sand Whirls"
        result["Scattered Clouds"] = "Scattered Clouds"
        result
    }

}
