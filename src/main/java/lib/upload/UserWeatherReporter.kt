/*
 * Sends the given parameters as one form-encoded POST to the report path under the configured
 * server URL, and returns true only on HTTP 200. The connection is dropped after every attempt.
 */
package lib.upload

import app.core.lib.model.server.ServerConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Posts a user weather report (form-encoded parameters) to the content server; true when the server accepts it. */
class UserWeatherReporter {
    fun send(params: Map<String, String>): Boolean {
        // Each key and value is percent-encoded in UTF-8, so a value like "a b&c" becomes a+b%26c
        // and cannot split a pair.
        val body = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val connection = URL(ServerConfig.serverUrl + "/api/weather/report").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return connection.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            connection.disconnect()
        }
    }
}
