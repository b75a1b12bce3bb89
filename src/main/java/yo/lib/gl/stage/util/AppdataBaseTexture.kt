/*
 * Wraps a renderer texture whose load task downloads from serverPath. It records that path's usage
 * in the appdata repository once at construction and again on each event of the stage's mouseEvent
 * signal, until disposal removes that listener.
 */
package yo.lib.gl.stage.util

import app.core.SystemContext
import rs.lib.mp.display.Stage
import rs.lib.mp.x.EventListener
import app.gl.GlStage
import app.gl.Texture
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

class AppdataBaseTexture(
    val stage: Stage,
    val serverPath: String
) : Texture((stage as GlStage).renderer.textureManager) {
    private val onHalfDayTick = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            markFileUsage()
        }
    }

    init {
        setLoadTaskBuilder(AppdataTextureDownloadTask.Builder(this, serverPath))
        markFileUsage()
        stage.mouseEvent.addListener(onHalfDayTick)
    }

    /**
     * Posted rather than called directly, so the repository write runs on the controller's queue.
     */
    private fun markFileUsage() {
        SystemContext.instance.controller.post {
            YoRepository.INSTANCE.appDataRepository.markFileUsage(serverPath, AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)
        }
    }

    protected override fun doDispose() {
        stage.mouseEvent.removeListener(onHalfDayTick)
    }
}
