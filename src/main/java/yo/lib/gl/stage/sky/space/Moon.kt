/*
 * Builds a layered moon sprite whose phase is drawn by an animated shadow over a lit body. The
 * init block loads 16 phase frames and stacks back, body and shadow, each pivoted at its centre so
 * rotation and scaling act around the middle. Callers drive it through setPhase, setDarkSideColor
 * and setShadowRotation, and with Flags.enabled, taps also step a debug phase.
 */
package yo.lib.gl.stage.sky.space

import app.gl.AnimatedBitmap
import app.gl.TextureFrame
import app.gl.TextureSprite
import rs.lib.gl.atlas.SpriteAtlas
import rs.lib.gl.display.TapListener
import rs.lib.mp.Flags
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.RsEvent
import rs.lib.util.TextUtil

class Moon(atlas: SpriteAtlas): DisplayObjectContainer() {
	companion object {
		private const val FRAME_COUNT = 16
	}

	private var debugMoonPhase = 0f
	private val tapListener = TapListener()
	private val back: TextureSprite
	val body: TextureSprite
	private val shadow: AnimatedBitmap
	private val onTap: TapListener.Handler

	init {
		name = "Moon"
		if (Flags.enabled) {
			isInteractive = true
		}
		val frames = ArrayList<TextureFrame>()
		for (i in 0 until FRAME_COUNT) {
			// Throws if a phase frame is missing, so the shadow always has all 16 frames.
			val frame = atlas.createTextureRegion("moon_phase_" + TextUtil.formatNumber(i)) ?: throw IllegalStateException("Required value was null.")
			frames.add(frame)
		}

		val backFrame = atlas.createTextureRegion("moon_back")
		back = TextureSprite(backFrame)
		back.name = "back"
		back.pivotX = back.width / 2
		back.pivotY = back.height / 2
		addChild(back)
	
		val bodyFrame = frames[FRAME_COUNT - 1]
		body = TextureSprite(bodyFrame)
		body.name = "body"
		body.pivotX = body.width / 2
		body.pivotY = body.height / 2
		body.blendMode = 1
		addChild(body)
	
		shadow = AnimatedBitmap(frames.toTypedArray())
		shadow.name = "shadow"
		shadow.pivotX = shadow.width / 2
		shadow.pivotY = shadow.height / 2
		shadow.color = 0xffffff
		shadow.scaleX = 1.1f
		shadow.scaleY = 1.1f
		addChild(shadow)
		
		// Each tap adds 0.05 to the debug phase, which wraps to 0 once it passes 1.02.
		onTap = object: TapListener.Handler {
			override fun handle(e: RsEvent) {
				debugMoonPhase += 0.05f
				if (debugMoonPhase > 1.02){
					debugMoonPhase = 0f
				}
				setPhase(debugMoonPhase)
			}
		}
	}
	
	override fun doAdded() {
		super.doAdded()
		
		if (Flags.enabled) {
			// Attached here and detached in doRemoved, so the listener lives only while the moon
			// is on stage.
			tapListener.attach(this, onTap)
		}
	}
	
	override fun doRemoved() {
		super.doRemoved()
		if (Flags.enabled) {
			tapListener.detach()
		}
	}
	
	fun setDarkSideColor(color: Int) {
		back.color = color
		shadow.color = color
	}
	
	/**
	 * Sets the moon phase as a fraction from 0 to 1; above 0.95 the shadow is hidden.
	 */
	fun setPhase(f: Float) {
		var visible = true
		val phase = 1 - f
		// Maps the inverted phase onto frames: f = 0 gives 17 - 1 = 16, clamped to 15; f = 0.5
		// gives 8 - 1 = 7; f above about 0.941 gives -1, clamped to 0.
		var k = (phase * (FRAME_COUNT + 1)).toInt() - 1
		if (k == 16) {
			k--
		}
		if (k < 0) {
			k = 0
			if (f > 0.95) {
				visible = false
			}
		}
		shadow.isVisible = visible
		if (visible) {
			shadow.gotoFrame(k)
		}
	}
	
	fun setShadowRotation(radians: Float) {
		shadow.rotation = radians
	}
}
