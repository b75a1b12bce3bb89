/*
 * Builds the control theme that styles Button2 instances with scaled padding, font styles and a
 * nine-slice rounded-rectangle skin. The constructor reads the host's scale, registers InitButton
 * for Button2 and sets the small and medium font specs. Every later size is that scale times a
 * fixed base. The skin texture comes from WeatherSession.current().task, so a session holding the
 * loaded atlas must exist before this class is constructed.
 */
package yo.lib.gl.ui.app

import app.core.DeviceProfile
import app.main.stage.WeatherSession
import rs.lib.gl.atlas.NineSliceLayout
import rs.lib.gl.display.NineSliceImage
import rs.lib.gl.button.Button2
import rs.lib.gl.button.Control
import rs.lib.gl.button.ControlTheme
import rs.lib.gl.button.HighlightOverlay
import rs.lib.mp.display.Rect2
import rs.lib.mp.cache.FontSpec
import rs.lib.mp.theme.ViewHost
import kotlin.math.roundToInt

class SimpleTheme(uiManager: ViewHost) : ControlTheme() {
	private var scale = 1f

	init {
		scale = uiManager.scale
		addInitializer(InitButton(), Button2::class.java)

		setSmallFontStyle(FontSpec(PRIMARY_FONT_NAME, smallFontSize))
		setMediumFontStyle(FontSpec(PRIMARY_FONT_NAME, getMediumFontSize()))
	}

	/**
	 * This runs after the init block, because Kotlin runs initializers in declaration order, so
	 * the insets use the real scale: at scale 2 they become 24, 24, 8 and 10.
	 */
	private val roundRectSkinTextures = let {
		val texture = WeatherSession.current().task.createTextureRegion("round-rect")
		checkNotNull(texture)
		NineSliceLayout(texture, Rect2(12f * scale, 12f * scale, 4 * scale, 5 * scale))
	}

	private fun defaultInitButton(button: Button2) {
		button.paddingTop = 4 * scale
		button.paddingBottom = 4 * scale
		button.paddingLeft = 8 * scale
		button.paddingRight = 8 * scale
		button.iconGap = 6 * scale
		button.setMinWidth(42 * scale)
		button.setMinHeight(42 * scale)

		button.fontStyle = mediumFontStyle

		button.alphaKey = "alpha"
		button.colorKey = "color"
	}

	/**
	 * A tablet or leanback device at scale 1.5 gives 31.5, which rounds to 32.
	 */
	private fun getMediumFontSize(): Int {
		return if (DeviceProfile.isTablet || DeviceProfile.isLeanback) {
			(21 * scale).roundToInt()
		}
		else {
			(18 * scale).roundToInt()
		}
	}

	private val smallFontSize: Int
		get() {
			return if (DeviceProfile.isPhone) {
				(15 * scale).roundToInt()
			}
			else {
				(17 * scale).roundToInt()
			}
		}

	override fun doDispose() {
	}

	private inner class InitButton : ControlInitializer() {
		override fun init(control: Control) {
			val button = control as Button2
			button.fontStyle = smallFontStyle
			defaultInitButton(button)
			val image = NineSliceImage(roundRectSkinTextures)
			val skin = HighlightOverlay(image)
			skin.name = "skin"
			skin.setHighlightColor(0x4876A5)
			skin.highlightAlpha = 0.8f
			skin.setDenseAlpha(0.4f)
			button.defaultSkin = skin
		}

	}

	companion object {
		private const val PRIMARY_FONT_NAME = "sans-serif"
	}
}
