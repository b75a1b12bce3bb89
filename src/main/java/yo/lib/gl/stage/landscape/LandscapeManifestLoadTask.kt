package yo.lib.gl.stage.landscape

import app.core.SystemContext
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import java.io.File
import java.io.InputStream

/**
 * Makes sure the landscape with the given id has its info, with the manifest, in the landscape
 * collection: a built-in landscape has it already; for a landscape whose files are here (a file
 * or assets folder) the manifest is read from its landscape.ywlj, which a server landscape's
 * folder gets from the landscape server first.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : Task2() {
    init {
        name = "LandscapeManifestLoadTask, id=$landscapeId"
    }

    override fun doStart() {
        val info = LandscapeInfoCollection[landscapeId] ?: LandscapeInfo(landscapeId)
        if (info.hasManifest()) {
            done()
            return
        }
        if (LandscapeInfo.isRemote(landscapeId)) {
            // a server landscape's files are kept in its folder here: its manifest is fetched there first
            val dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeId)
            info.localPath = dir.path
            if (!File(dir, MANIFEST_FILE_NAME).exists()) {
                val download = PhotoLandscapeView.createFileDownloadTask(landscapeId, MANIFEST_FILE_NAME)
                download.onFinishCallback = Task2.FinishCallback {
                    if (isFinished) return@FinishCallback
                    val error = download.error
                    if (error != null) errorFinish(error) else if (download.isCancelled) cancel() else readManifest(info)
                }
                download.start()
                return
            }
        }
        readManifest(info)
    }

    private fun readManifest(info: LandscapeInfo) {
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
