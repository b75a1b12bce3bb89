package lib.core.data.model.stats.report

import app.core.lib.model.server.ServerConfig

/** The parameters that every server request carries (ServerConfig.params), for reports sent outside a request URL. */
object ReportParams {
    @JvmStatic
    fun keys(): Set<String> = ServerConfig.params.keys

    @JvmStatic
    fun value(key: String): String? = ServerConfig.params[key]
}
