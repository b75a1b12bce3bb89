/*
 * Loads the water layer's ripple normal-map texture, unless the landscape view is already
 * disposed, by deferring its creation to the renderer's after-draw-calls queue and then checking
 * for GL errors.
 */
package yo.lib.gl.effects.water.real

import app.core.DebugLog
import media.res.image.texture.TextureFile
import rs.lib.mp.AppContext

internal class WaterLayerLoadRippleNormalmapClosure(
	private val layer: WaterLayer,
	private val path: String
) : Function0<Unit> {

	override fun invoke() {
		if (layer.landscapeView.isDisposed) {
			return
		}
		layer.landscapeView.yostage.renderer.afterDrawCalls.add(Runnable {
			layer.ripple = TextureFile(AppContext.context, path + "/" + layer.manifest.normals, true, true, false)
			DebugLog.checkGlError("WaterLayer.loadRippleNormalmap()")
			if (layer.isGlInitialized()) {
				layer.renderer.checkGlThread("WaterLayer.loadRippleNormalmap()")
			}
		})
	}
}
