/*
 * Loops a surf sound; its volume is set from the wind whenever setPlay runs, and without a sound
 * manager nothing plays.
 */
package yo.lib.gl.effects.water.real

import app.sound.MusicPlayer
import yo.lib.gl.stage.model.YoStageModel

/**
 * The surf of the sea under a water layer, louder with stronger wind.
 */
class OceanSoundController(private val stageModel: YoStageModel) {
    private val player: MusicPlayer? = stageModel.soundManager?.let { MusicPlayer(it, "yolib/ocean_loop_1") }

    init {
        player?.setLooping(true)
    }

    fun setPlay(play: Boolean) {
        val player = player ?: return
        val wind = stageModel.getWindSpeed2d()
        // Volume is 0.4 plus wind/20, capped at 1: wind 8 gives 0.8.
        player.setVolume((0.4f + Math.abs(if (wind.isNaN()) 0f else wind) / 20f).coerceAtMost(1f))
        player.setPlaying(play)
    }

    fun dispose() {
        player?.release()
    }
}
