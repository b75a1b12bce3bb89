package yo.lib.gl.effects.smoke

import app.gl.TextureFrame
import rs.lib.mp.display.DisplayObjectContainer

/**
 * Smoke or steam of a locomotive; its puffs stay in the container where they were emitted while
 * the train moves on.
 */
class TrainSmoke(puffTextures: Array<TextureFrame>, puffContainer: DisplayObjectContainer?) : Smoke(puffTextures, puffContainer)
