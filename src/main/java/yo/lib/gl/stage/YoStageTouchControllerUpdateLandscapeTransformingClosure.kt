/*
 * A callable with no arguments that invalidates one landscape info, applies it, and then applies
 * the whole collection.
 */
package yo.lib.gl.stage

import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

internal class YoStageTouchControllerUpdateLandscapeTransformingClosure(private val info: LandscapeInfo): () -> Unit {

    override fun invoke() {
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }

}
