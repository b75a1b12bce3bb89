package app.res.session.landscape

import app.res.landscape.builtin.info.NativeLandscapes
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * What a landscape's id says about it outside the landscape itself: the file name its pictures go
 * under, and whether the id can be kept for later sessions.
 */
object LandscapeIdUtil {
    /**
     * A built-in landscape's folder name ("com.yowindow.village" gives "village"); any other id
     * with each character that a file name can't hold replaced by '_'.
     */
    @JvmStatic
    fun toFileName(landscapeId: String): String {
        NativeLandscapes.descriptors().firstOrNull { it.id == landscapeId }?.let { return it.dir }
        return landscapeId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    /**
     * A content:// landscape is only readable while the app holds the grant that came with it, so
     * its id is not kept; every other id is.
     */
    @JvmStatic
    fun isPersistable(landscapeId: String): Boolean = !LandscapeInfo.isContentUrl(landscapeId)
}
