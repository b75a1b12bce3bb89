package yo.lib.gl.stage.landscape

import app.core.SystemContext
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.io.File
import java.io.InputStream

/**
 * Makes sure the landscape with the given id has its info, with the manifest, in the landscape
 * collection: a built-in landscape has it already; for a landscape whose files are here (a file
 * or assets folder) the manifest is read from its landscape.ywlj.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : Task2() {
    init {
        name = "LandscapeManifestLoadTask, id=$landscapeId"
    }

    override fun doStart() {
        var info = LandscapeInfoCollection[landscapeId]
        if (info != null && info.hasManifest()) {
            done()
            return
        }
        if (info == null) info = LandscapeInfo(landscapeId)
        val dir = info.localPath
        if (dir == null) {
            errorFinish(RsError("error", "Landscape files are not here, id=$landscapeId"))
            return
        }
        val manifest = try {
            openManifest(dir).use { LandscapeManifest.loadJson(it) }
        } catch (e: Exception) {
            errorFinish(RsError("error", "Manifest not read, id=$landscapeId, " + e.message))
            return
        }
        if (info.views.isEmpty()) info.views.add(LandscapeViewInfo(info))
        info.setManifest(manifest)
        LandscapeInfoCollection.put(info)
        done()
    }

    private fun openManifest(dir: String): InputStream {
        if (LandscapeInfo.isAssetsUrl(landscapeId)) {
            return SystemContext.requireInstance().assets.open("$dir/$MANIFEST_FILE_NAME")
        }
        return File(dir, MANIFEST_FILE_NAME).inputStream()
    }

    companion object {
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
    }
}
