/*
 * Reads the landscape.ywlj manifest from a file folder in one synchronous doStart. It stores the
 * manifest in result and finishes, or finishes with an error when the uri has no path or the file
 * can't be read or parsed.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.io.File

/**
 * Reads the manifest of the landscape folder at dirUri from disk; the result is the manifest.
 */
class LandscapeManifestDiskLoadTask(private val dirUri: Uri) : Task2() {
    var result: LandscapeManifest? = null
        private set

    init {
        name = "LandscapeManifestDiskLoadTask, dir=$dirUri"
    }

    override fun doStart() {
        val path = dirUri.path
        if (path == null) {
            errorFinish(RsError("error", "Not a folder, uri=$dirUri"))
            return
        }
        val file = File(path, LandscapeManifestLoadTask.MANIFEST_FILE_NAME)
        try {
            // use closes the stream even when parsing throws.
            result = file.inputStream().use { LandscapeManifest.loadJson(it) }
        } catch (e: Exception) {
            errorFinish(RsError("error", "Manifest not read, file=$file, " + e.message))
            return
        }
        done()
    }
}
