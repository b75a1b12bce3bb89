package yo.lib.model.landscape.api.showcase

import app.core.lib.model.server.ServerConfig
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.Log2
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel
import java.io.IOException

/**
 * The landscape server's showcase: its groups and landscapes, and its version. Calls block, so they
 * run on a worker thread; null tells of a failure. The server is the app's server, ServerConfig.serverUrl.
 */
class ShowcaseWebClient {
    private val client = OkHttpClient()
    private val gson = Gson()

    fun requestShowcase(): ShowcaseResponseWrapper? {
        val json = get(SHOWCASE_PATH) ?: return null
        val model = parse(json) ?: return null
        return ShowcaseResponseWrapper(json, model)
    }

    /**
     * The showcase with its version timestamp only.
     */
    fun requestShowcaseVersion(): ServerShowcaseModel? {
        val json = get(VERSION_PATH) ?: return null
        return parse(json)
    }

    private fun parse(json: String): ServerShowcaseModel? = try {
        gson.fromJson(json, ServerShowcaseModel::class.java)
    } catch (e: RuntimeException) {
        Log2.logSevere("ShowcaseWebClient, bad answer: $e")
        null
    }

    private fun get(path: String): String? {
        val url = ServerConfig.serverUrl + path + "?" + ServerConfig.instance.suffix().removePrefix("&")
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log2.logSevere("ShowcaseWebClient, " + response.code + " from " + url)
                    return null
                }
                response.body?.string()
            }
        } catch (e: IOException) {
            Log2.logSevere("ShowcaseWebClient, $e, url=$url")
            null
        }
    }

    companion object {
        const val SHOWCASE_PATH = "/api/showcase"
        const val VERSION_PATH = "/api/showcase/version"
    }
}
