package rs.lib.mp.util

import java.net.URLEncoder

/**
 * Prepares URLs and the texts that carry them: drops the no-cache parameter, so requests of the
 * same resource read alike, makes no-cache values and escapes query values.
 */
class UrlProcessor {

    fun process(text: String): String = NO_CACHE.replace(text, "")

    fun createNoCacheValue(): String = System.currentTimeMillis().toString()

    fun escape(text: String): String = URLEncoder.encode(text, "UTF-8")

    companion object {
        private val NO_CACHE = Regex("[&?]no_cache=[^&\\s]*")

        @JvmField
        val instance = UrlProcessor()

        fun format(text: String): String = instance.process(text)
    }
}
