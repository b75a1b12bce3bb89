/*
 * Turns an Android Locale into a language the app supports, falling back to "en" when it is not
 * supported, and makes it both the system locale and the active language in LocaleStrings. It then
 * loads translations from the raw locale resource into LocaleStrings.instance.translations under
 * that language. applyLocale drives this work. onConfigurationChanged calls it again only when the
 * language part changes, comparing against currentLocale. loadStrings reads the JSON and
 * parseStrings keeps its string-valued entries.
 */
package yo.host

import android.content.res.Configuration
import app.core.DebugLog
import app.core.SystemContext
import app.json.JsonUtil
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.Crashlytics
import rs.lib.mp.locale.LocaleNames
import rs.lib.mp.locale.LocaleStrings
import rs.lib.util.CommonUtils
import yo.app.R
import yo.host.startup.HostModel
import yo.host.startup.LocaleChangeListener

class LocaleManager {
    /**
     * Starts as the JVM default, so a configuration change with the same language is ignored even
     * before applyLocale has run.
     */
    private var currentLocale: Locale = Locale.getDefault()

    init {
        // Assigning the shared property replaces any listener set before it.
        LocaleStrings.changeListener = LocaleChangeListener()
    }

    fun applyLocale(locale: Locale) {
        val androidLanguage = locale.language
        val country = locale.country
        var yowindowLanguage = LocaleStrings.normalizeLanguage(androidLanguage, country)
        val languageCode = LocaleStrings.getLanguageCode(yowindowLanguage)
        // The check uses the code derived from the normalized name, but the fallback replaces the
        // name itself. For example, an unsupported code makes both the system locale and the
        // active language "en".
        if (HostModel.supportedLocales.indexOf(languageCode) == -1) {
            // locale is not supported by the app
            yowindowLanguage = "en"
        }
        LocaleStrings.setSystemLocale(yowindowLanguage)
        LocaleStrings.setLanguage(yowindowLanguage)

        // The same raw resource is opened whatever the language, and loadStrings files its entries
        // under yowindowLanguage.
        val stream = SystemContext.instance.context.resources.openRawResource(R.raw.locale)
        loadStrings(stream, yowindowLanguage)

        // This is updated even when the language fell back to "en", so it holds the requested
        // locale rather than the one in effect.
        currentLocale = locale
        LocaleNames.reset()
    }

    private fun parseStrings(json: JSONObject): MutableMap<String, String> {
        val result = HashMap<String, String>()
        val keyIterator = json.keys()
        while (keyIterator.hasNext()) {
            val key = keyIterator.next()
            // Values that are not strings, such as numbers or nested objects, are dropped
            // silently.
            val v = json[key]
            if (v is String) {
                result[key] = v
            }
        }
        return result
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val locale = newConfig.locale
        // Only the language is compared, so a change of country alone, e.g. en-US to en-GB, keeps
        // the current strings.
        if (CommonUtils.safeEquals(locale.language, currentLocale.language)) return;
        applyLocale(locale)
    }

    fun loadStrings(stream: InputStream?, locale: String) {
        var json: JSONObject? = null
        try {
            json = JsonUtil.readJson(stream)
        } catch (e: IOException) {
            Crashlytics.recordException(e)
        } catch (e: JSONException) {
            Crashlytics.recordException(e)
        }

        // After a read or parse failure json stays null and execution lands here, leaving any
        // earlier translations for this language untouched.
        if (json == null) {
            val message = "locale was not found, locale=" + locale
            DebugLog.logSevere(message)
            return
        }

        try {
            // This replaces the whole map previously stored for this language.
            LocaleStrings.instance.translations[locale] = parseStrings(json)
        } catch (e: JSONException) {
            Crashlytics.recordException(e)
        }
    }
}
