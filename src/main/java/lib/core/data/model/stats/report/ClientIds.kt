package lib.core.data.model.stats.report

import app.core.lib.model.server.ServerConfig

/** The client id that requests carry as "cid" (set up from the "client_id" preference). */
object ClientIds {
    @JvmStatic
    fun cid(): String = ServerConfig.clientId ?: ""
}
