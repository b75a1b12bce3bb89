/*
 * Draws a sun glow sprite whose position, size, tint and alpha follow the sky model. While content
 * is visible the box listens to sky changes and invalidates. doValidate then hides the glow when
 * the sun is not observed, the landscape wants no sky, the sun is fully occluded or the sky is
 * fully overcast. Otherwise it multiplies several fade factors into one alpha. It writes the sun
 * color, mist color and alpha into the stage's shared color matrix and applies that matrix to the
 * glow.
 */
package yo.lib.gl.stage.sky.space

import app.color.ColorSpace
import app.color.HslColor
import app.gl.TextureSprite
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.Point2
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.EventListener
import rs.lib.util.MathUtil
import yo.lib.gl.stage.StagePartBox
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.sky.model.SunGlowAlphaInterpolator
import yo.lib.gl.stage.sky.model.SunGlowScaleInterpolator

class SunGlowBox(private val myLandscapeView: LandscapeView): StagePartBox(myLandscapeView.yostage) {
	private var glow: TextureSprite
	private val tempHsl = HslColor()
	private val tempPoint = Point2()
	private val onSkyChange = object: EventListener<DeltaEvent> {
		override fun onEvent(e: DeltaEvent?) {
			invalidate()
		}
	}

	init {
		val textureRegion = yostage.textureController.skyAtlasTask.atlas.createTextureRegion("glow")
		glow = TextureSprite(textureRegion)
		glow.pivotX = glow.width / 2
		glow.pivotY = glow.height / 2
		glow.isVisible = false
		addChild(glow)
	}
	
	override fun doContentVisible(isVisible: Boolean) {
		val skyModel = myLandscapeView.skyModel
		// Removing the listener first means repeated visible calls never register it twice.
		skyModel.onChange.removeListener(onSkyChange)
		if (isVisible) {
			skyModel.onChange.addListener(onSkyChange)
		}
	}

	override fun doLayout() {
	}
	
	override fun doValidate() {
		val stage = checkNotNull(stage)
		val landscapeView = yostage.landscape.view
		val skyModel = landscapeView.skyModel
		val sunObserved = skyModel.isSunObserved
		val wantSky = if (sunObserved) landscapeView.wantSky() else sunObserved
		if (!wantSky) {
			glow.isVisible = false
			return
		}
		// The sun point goes to global coordinates for the occlusion test, which uses the sun
		// radius converted to a global distance, and then back to local coordinates for placement.
		skyModel.getSunPointInsideStage(tempPoint)
		yostage.localToGlobal(tempPoint, tempPoint)
		val glowRadius = skyModel.sunDiameter * skyModel.scale / 2
		val distanceGlobal = distanceLocalToGlobal(glowRadius)
		val occlusion = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, distanceGlobal)
		val partlyUncovered = occlusion > 0f
		yostage.globalToLocal(tempPoint, tempPoint)
		val x = tempPoint.x
		val y = tempPoint.y
		val whiteness = model.weather.sky.getOvercastLevel()
		val visible = partlyUncovered && whiteness != 1f
		glow.isVisible = visible
		if (!visible) {
			return
		}
		val sunScreenElevation = skyModel.sunScreenElevation
		val occlusionLevel = seenLevelToShineLevel(occlusion)
		val mistColor = model.air.distanceMistCover(4500f)
		// Alpha is the top byte of the ARGB mist color at distance 4500.
		val mistAlpha = (mistColor shr 24 and 0xff).toFloat()
		// Dense mist fades the glow out
		val mistFactor = if (mistAlpha > 0f) MathUtil.map(mistAlpha, 180f, 255f, 1f, 0f) else 1f
		val elevationAlpha = SunGlowAlphaInterpolator.instance.get(sunScreenElevation) as Float
		val sunscreenLevelToAlpha = elevationAlpha * 0.8f * occlusionLevel * mistFactor
		// Overcast whiteness halves alpha at 0.25 and zeroes it from 0.5 up, since the factor is 1
		// - min(1, whiteness * 2).
		var alpha = sunscreenLevelToAlpha * (1 - 1f.coerceAtMost(whiteness * 2))
		val glowScale = SunGlowScaleInterpolator.instance.get(sunScreenElevation) as Float
		glow.scaleX = skyModel.scale * glowScale * 15
		glow.scaleY = glowScale * skyModel.scale * 15
		alpha *= (0.1f + 0.9f * skyModel.whiteAlpha)
		glow.x = x
		glow.y = y
		ColorSpace.toHsl(skyModel.sunColor, tempHsl)
		// Saturation shrinks with whiteness, so a whiteness of 0.25 keeps half of it.
		tempHsl.setSaturation(tempHsl.getSaturation() * (1 - whiteness / 0.5f))
		val rgb = ColorSpace.toRgb(tempHsl)
		val v = stage!!.v
		ColorMatrix.setBlend(v, rgb, mistColor, alpha)

		glow.setColorTransform(v)
	}
	
	/**
	 * Levels above 0.7 give full shine, lower non-zero levels are scaled and kept at least 0.4.
	 */
	private fun seenLevelToShineLevel(seenLevel: Float): Float {
		// For example, 0.35 gives 0.5, 0.14 gives 0.2 which is raised to 0.4, and 0 stays 0.
		var shineLevel = if (seenLevel > 0.7) 1f else seenLevel / 0.7f
		if (shineLevel != 0f && shineLevel < 0.4) {
			shineLevel = 0.4f
		}
		return shineLevel
	}
}
