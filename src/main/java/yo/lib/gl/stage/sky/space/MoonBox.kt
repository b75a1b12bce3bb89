/*
 * Positions, scales, rotates and tints the lazily created Moon from the sky model whenever the box
 * validates. Sky changes that are full or carry a stage delta only invalidate, and doValidate then
 * runs update. Update hides the moon under cloud or when the sky at its height is too bright. It
 * then writes the fade and mist tint into the stage's shared color matrix and applies that matrix
 * to the moon body.
 */
package yo.lib.gl.stage.sky.space

import app.color.ColorAlpha
import app.color.ColorUtil
import kotlin.math.PI
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.Point2
import rs.lib.mp.x.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox
import yo.lib.gl.stage.sky.model.SkyModel
import yo.lib.gl.stage.sky.model.SkyModelDelta

class MoonBox(sky: ClassicSky): SkyPartBox(sky) {
	companion object {
		private const val FULL_VISIBLE_SKY_LUMINANCE = 0.05f
		private const val INVISIBLE_SKY_LUMINANCE = 0.6f
	}

	private var moonAlpha = 0f
	val moon by lazy { Moon((this.sky as ClassicSky).atlas) }
	private val alphaColor = ColorAlpha()
	private val tempPoint = Point2()

	init {
		name = "moonBox"
	}

	/**
	 * Returns moon alpha as a fraction given sky luminance.
	 */
	private fun computeMoonAlpha(): Float {
		val moonScreenElevation = skyModel.moonScreenElevation
		val moonElevationToY = skyModel.moonElevationToY(moonScreenElevation.toDouble())
		val luma = ColorUtil.getLuma(skyModel.getSkyColorForY(moonElevationToY))
		if (luma < FULL_VISIBLE_SKY_LUMINANCE) {
			return 1f
		}
		// Fades linearly between the two luminance limits, so luma 0.325 gives 1 - 0.275 / 0.55 =
		// 0.5.
		return if (luma >= INVISIBLE_SKY_LUMINANCE) {
			0f
		} else 1 - (luma - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE)
	}
	
	private fun update() {
		val uncovered = !skyModel.isCoveredWithClouds
		if (!uncovered) {
			moon.isVisible = uncovered
			return
		}
		moonAlpha = computeMoonAlpha()
		val visible = moonAlpha > 0
		moon.isVisible = visible
		if (!visible) {
			return
		}
		val skyModel = skyModel
		skyModel.getMoonPointInsideSky(tempPoint)
		moon.x = tempPoint.x
		moon.y = tempPoint.y
		val diameterFactor: Float = skyModel.moonDiameter / SkyModel.DEFAULT_MOON_DIAMETER
		// Rescales only when the factor moves by more than 0.005, which skips near-identical
		// updates.
		if (Math.abs(moon.scaleX - diameterFactor) > 0.005) {
			moon.scaleX = diameterFactor
			moon.scaleY = diameterFactor
		}
		moon.setDarkSideColor(skyModel.createMoonDarkColor())
		moon.setPhase(stageModel.astro.sunMoonState.phase.toFloat())
		val info = skyModel.momentModel.location.getSelectedInfo() ?: throw IllegalStateException("Required value was null.")
		val south: Boolean = (info.earthPosition.latitude < 0)
		val degrees = -stageModel.astro.sunMoonState.positionAngle
		// The shadow angle is the negated position angle less 90 degrees, so a position angle of 0
		// gives -90 degrees, or -PI/2 radians.
		var angleDeg = (degrees - 90).toFloat()
		// South of the equator the whole moon is turned by PI, flipping it upside down.
		moon.rotation = (if (south) PI else 0).toFloat()
		val shadowRad: Float = (angleDeg * PI / 180).toFloat()
		moon.setShadowRotation(shadowRad)
		// Mist at the moon's y becomes a color carrying its alpha, or 0 when there is no mist or
		// its alpha is zero.
		val level: Int = skyModel.mistCover.getAlphaColorForY(moon.y, alphaColor)?.let {
			val alpha = it.alpha
			if (alpha > 0) {
				ColorUtil.withAlpha(it.color, alpha)
			}
			else {
				0
			}
		} ?: 0

		val v = checkNotNull(stage).v
		ColorMatrix.setBlend(v, 0xffffff, level, moonAlpha)
		moon.body.setColorTransform(v)
	}
	
	override fun doContentVisible(isVisible: Boolean) {
		if (!isVisible) return
		addChild(moon)
		invalidate()
	}
	
	override fun doSkyChange(e: DeltaEvent) {
		val delta = e.delta as SkyModelDelta
		if (delta.all || delta.stageDelta != null) {
			invalidate()
		}
	}
	
	override fun doValidate() {
		update()
	}
}
