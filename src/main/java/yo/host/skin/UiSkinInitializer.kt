/*
 * Builds the app's visual theme: it pairs control classes, some with a string tag, with
 * initializer objects that set padding, sizes, fonts, colors and background skins on each control.
 * The constructor reads the UI scale first, then registers every initializer, then loads the
 * shared atlas layouts and texture frames, and last builds the font styles. The initializers are
 * inner classes, so they read those fields and the scale only when their init runs, after
 * construction. Most skins are HighlightOverlay wrappers whose alpha and color come from named
 * theme keys, with a second "dense" set of keys for the other state.
 */
package yo.host.skin

import app.core.DebugLog
import app.core.DeviceProfile
import app.gl.ColoredQuad
import app.gl.TextureFrame
import app.gl.TextureSprite
import app.text.field.TextField
import kotlin.math.floor
import app.main.stage.WeatherSession
import rs.lib.gl.atlas.NineSliceLayout
import rs.lib.gl.atlas.SplitLayout
import rs.lib.gl.button.Button2
import rs.lib.gl.button.Control
import rs.lib.gl.button.ControlTheme
import rs.lib.gl.button.HighlightOverlay
import rs.lib.gl.button.SkinnedControl
import rs.lib.gl.button.TooltipControl
import rs.lib.gl.button.TooltipPointer
import rs.lib.gl.display.NineSliceImage
import rs.lib.gl.display.SplitImage
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rect2
import rs.lib.mp.cache.FontSpec
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.theme.ViewHost
import yo.app.hud.DebugStatsView
import yo.app.hud.header.HeaderIconButton
import yo.app.header.HeaderLocationButton
import yo.app.hud.header.HeaderPanelBase
import yo.app.header.HeaderView
import yo.app.header.LandscapePanel
import yo.app.header.LocationSearchButton
import yo.app.header.WeatherButton
import yo.app.hud.label.StyledLabel
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TemperatureLayer
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.timeBar.TimeBarCursor
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.wallpaper.stage.WallpaperStageLayer

/**
 * Every size below is a base value multiplied by scale, so one theme serves all screen densities;
 * the controls themselves are set up only when their initializer's init is called with them.
 */
class UiSkinInitializer(private val uiManager: ViewHost) : ControlTheme() {
    /**
     * Starts at 1 but is replaced from the view host at the top of the constructor, before any
     * layout or font size is computed from it.
     */
    private var scale = 1f
    /**
     * Split layout for the live button background; each live button builds fresh SplitImage
     * instances over this one layout rather than sharing a display object.
     */
    private val liveUpSkin: SplitLayout
    /**
     * Nine-slice layout behind most rounded backgrounds (buttons, inspectors, folders, time bar).
     * Its insets scale unrounded: at scale 2 they become 24, 24, 8 and 10.
     */
    private val roundRect: NineSliceLayout
    /**
     * Day tile tab shape; its inverted twin below is paired with it to build the front and back
     * halves of a DayTileSkin.
     */
    private val roundTab: NineSliceLayout
    private val roundTabInverted: NineSliceLayout
    /**
     * Unlike the layouts above, its texture region is not asserted non-null, so a missing region
     * is passed on as null rather than failing construction.
     */
    private val timeStripe: SplitLayout
    /**
     * The four cursor frames are nullable and are handed to TextureSprite as they are when the
     * time bar cursor is built.
     */
    private val cursorBody: TextureFrame?
    private val cursorShadow: TextureFrame?
    private val cursorDot: TextureFrame?
    private val cursorGlow: TextureFrame?

    init {
        // Must come first: every size computed later in the constructor, including the font sizes,
        // multiplies by this value.
        scale = uiManager.scale
        // Untagged entries are the default setup for a class; tagged entries such as "game-button"
        // below pair a different initializer with the same Button2 class under that name.
        addInitializer(DefaultSkinInit(), Button2::class.java)
        addInitializer(DefaultSkinInit(), WeatherButton::class.java)
        addInitializer(SmallFontSkinInit(), DebugStatsView::class.java)
        addInitializer(GameButtonInit(), Button2::class.java, "game-button")
        addInitializer(AlarmPromptButtonInit(), Button2::class.java, "alarm-prompt-button")
        addInitializer(LiveButtonInit(), Button2::class.java, "yo-live-button")
        addInitializer(TransparentButtonInit(), Button2::class.java, "yo-transparent-button")
        addInitializer(TvButtonInit(), Button2::class.java, "tv-button")
        addInitializer(CloseButtonInit(), Button2::class.java, "close-button")
        addInitializer(TooltipInit(), TooltipControl::class.java)
        addInitializer(SwitchSkinInit(), SkinnedControl::class.java)
        addInitializer(DefaultSkinOnlyInit(), HeaderLocationButton::class.java)
        addInitializer(TextLayerInit(), HeaderView::class.java)
        addInitializer(NoOpInit(), TimeLabel::class.java)
        addInitializer(TimeIndicatorInit(), TimeIndicator::class.java)
        addInitializer(FolderSkinInit(), InspectorFolder::class.java)
        addInitializer(TemperatureIndicatorInit(), TemperatureIndicator::class.java)
        addInitializer(PhoneInspectorInit(), PhoneInspector::class.java)
        // PhoneInspector and ClassicInspector each get an untagged initializer and a "background"
        // one; the tagged versions repeat the font setup and add a rounded background skin.
        addInitializer(PhoneInspectorSkinInit(), PhoneInspector::class.java, "background")
        addInitializer(ClassicInspectorInit(), ClassicInspector::class.java)
        addInitializer(ClassicInspectorSkinInit(), ClassicInspector::class.java, "background")
        addInitializer(CrumbBarInit(), CrumbBar::class.java)
        addInitializer(RoundIconInit(), HeaderIconButton::class.java)
        addInitializer(FontStyleInit(), StyledLabel::class.java)
        addInitializer(TimeBarInit(), TimeBar::class.java)
        addInitializer(ForecastPanelInit(), ForecastPanel::class.java)
        addInitializer(DayTileInit(), DayTile::class.java)
        addInitializer(DayTileSeparatorInit(), DayTileSeparator::class.java)
        addInitializer(SkinOnlyInit(), SkinnedControl::class.java)
        addInitializer(WeatherStatePanelInit(), WeatherStatePanel::class.java)
        addInitializer(YoTileInit(), HeaderPanelBase::class.java)
        addInitializer(YoTileInit(), WallpaperStageLayer::class.java)
        addInitializer(SkinnedButtonInit(), LocationSearchButton::class.java)
        // Needs a current WeatherSession whose task can hand out the named texture regions; the
        // same lookup is repeated inside several initializers at init time.
        val atlas = WeatherSession.current().task
        // The !! on this and the next three regions throws a NullPointerException during
        // construction if the atlas lacks the region, so the theme cannot be built half-loaded.
        liveUpSkin = SplitLayout(
            atlas.createTextureRegion("live-button-up")!!,
            15 * scale, 2 * scale, SplitLayout.HORIZONTAL
        )
        roundRect = NineSliceLayout(
            atlas.createTextureRegion("round-rect")!!,
            Rect2(12f * scale, 12f * scale, 4 * scale, 5f * scale)
        )
        // Insets are floored to whole pixels, unlike roundRect. At scale 1.25, 6 × 1.25 = 7.5
        // floors to 7 and 16 × 1.25 = 20 stays 20, giving Rect2(7, 7, 20, 7).
        roundTab =
            NineSliceLayout(atlas.createTextureRegion("round-tab")!!, Rect2(floor((6 * scale).toDouble()).toFloat(), floor((6 * scale).toDouble()).toFloat(), floor((16f * scale).toDouble()).toFloat(), floor((6 * scale).toDouble()).toFloat()))
        roundTabInverted = NineSliceLayout(
            atlas.createTextureRegion("round-tab-inverted")!!,
            Rect2(floor((6 * scale).toDouble()).toFloat(), floor((6 * scale).toDouble()).toFloat(), floor((16f * scale).toDouble()).toFloat(), floor((6 * scale).toDouble()).toFloat())
        )
        // No split orientation is passed here, unlike liveUpSkin, which asks for HORIZONTAL
        // explicitly.
        timeStripe =
            SplitLayout(atlas.createTextureRegion("time-stripe-round"), 14 * scale, 5 * scale)
        // These four frames are loaded once here and wrapped in new sprites on each TimeBarInit
        // run.
        cursorBody = atlas.createTextureRegion("cursor")
        cursorShadow = atlas.createTextureRegion("cursor-shadow")
        cursorDot = atlas.createTextureRegion("cursor-dot")
        cursorGlow = atlas.createTextureRegion("cursor-glow")
        // Font styles are built last, after scale is set; each size helper rounds its scaled value
        // to a whole pixel size.
        smallFontStyle = FontSpec(fontFamily, getSmallFontSize())
        mediumFontStyle =
            FontSpec(fontFamily, getMediumFontSize())
        // Time and temperature use a light sans-serif face, while the small, medium and small-time
        // styles use the companion's fontFamily.
        timeFontStyle =
            FontSpec("sans-serif-light", getTimeFontSize())
        ampmFontStyle = FontSpec("sans-serif", getAmpmFontSize())
        smallTimeFontStyle =
            FontSpec(fontFamily, getSmallTimeFontSize())
        temperatureFontStyle = FontSpec("sans-serif-light", getTemperatureFontSize())
    }

    /**
     * Example: at scale 1.5 a phone gets round(18) = 18, any other device round(27) = 27.
     */
    private fun getSmallTimeFontSize(): Int = if (DeviceProfile.isPhone) Math.round(12 * scale) else Math.round(18 * scale)

    /**
     * At scale 1.5 a phone gets round(64.5) = 65 (Math.round rounds halves up) and any other
     * device 75.
     */
    private fun getTemperatureFontSize(): Int = if (DeviceProfile.isPhone) Math.round(43 * scale) else Math.round(50 * scale)

    private fun getTimeFontSize(): Int {
        // Leanback is tested before the phone check, so a device reporting both gets 35 × scale
        // rather than the phone size.
        if (DeviceProfile.isLeanback) {
            return Math.round(35 * scale)
        }
        return if (!DeviceProfile.isPhone) Math.round(42 * scale) else Math.round(29 * scale)
    }

    /**
     * Shared baseline for most Button2 initializers; callers run it first and then override single
     * values, so anything they set before calling it would be lost.
     */
    private fun defaultInitButton(button: Button2) {
        button.paddingTop = 4f * scale
        button.paddingBottom = 4f * scale
        button.paddingLeft = 8f * scale
        button.paddingRight = 8f * scale
        button.iconGap = 6 * scale
        button.setMinWidth(33f * scale)
        button.setMinHeight(33f * scale)
        // The touch area (44) is larger than the minimum drawn size (33), so small buttons stay
        // easy to hit.
        button.minTouchWidth = 44f * scale
        button.minTouchHeight = 44f * scale
        // Reads mediumFontStyle at call time, which is set only at the end of the constructor, so
        // this must not run during construction.
        button.fontStyle = mediumFontStyle
        button.alphaKey = "alpha"
        button.colorKey = "color"
    }

    /**
     * Tablet and leanback share the larger size; at scale 2 that is 42, against 36 on other
     * devices.
     */
    private fun getMediumFontSize(): Int =
        if (DeviceProfile.isTablet || DeviceProfile.isLeanback) Math.round(21 * scale) else Math.round(18 * scale)

    /**
     * Example: at scale 1.5 a phone gets round(22.5) = 23 and other devices round(25.5) = 26.
     */
    private fun getSmallFontSize(): Int = if (DeviceProfile.isPhone) Math.round(15 * scale) else Math.round(17 * scale)

    /**
     * Unlike getTimeFontSize, the phone check comes before leanback here, so a device reporting
     * both gets the phone size of 16 × scale.
     */
    private fun getAmpmFontSize(): Int {
        if (DeviceProfile.isPhone) {
            return Math.round(16 * scale)
        }
        return if (DeviceProfile.isLeanback) Math.round(26 * scale) else Math.round(32 * scale)
    }

    /**
     * Focused state for buttons and tiles: both states use fixed full alpha, and only the color
     * comes from the "focusColor" key.
     */
    private fun createFocusedSkin(): HighlightOverlay {
        val skin = HighlightOverlay(ColoredQuad())
        skin.name = "skin"
        skin.setHighlightAlpha(1f)
        skin.setColorKey("focusColor")
        skin.setDenseAlpha(1f)
        return skin
    }

    /**
     * Mirror of createBackgroundSkin: the normal state reads the dark background keys and the
     * dense state reads the plain background keys. It draws a flat quad, not the rounded
     * nine-slice.
     */
    private fun createDarkBackgroundSkin(): DisplayObject {
        val skin = HighlightOverlay(ColoredQuad())
        skin.name = "skin"
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setDenseAlphaKey("backgroundAlpha")
        skin.setDenseColorKey("backgroundColor")
        return skin
    }

    /**
     * Built with no content and never named "skin", unlike the other factories; highlight alpha 0
     * and dark keys for both states.
     */
    private fun createTransparentSkin(): HighlightOverlay {
        val skin = HighlightOverlay()
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setHighlightAlpha(0f)
        skin.setDenseAlphaKey("darkBackgroundAlpha")
        skin.setDenseColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * Rounded-rect background with plain keys normally and dark keys for the dense state. It sets
     * no name; DefaultSkinInit builds the same overlay inline and names it "skin".
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = HighlightOverlay(NineSliceImage(roundRect))
        skin.setAlphaKey("backgroundAlpha")
        skin.setColorKey("backgroundColor")
        skin.setDenseAlphaKey("darkBackgroundAlpha")
        skin.setDenseColorKey("darkBackgroundColor")
        return skin
    }

    /**
     * Each call returns a new quad tinted with the companion's secondaryColor and alpha, so every
     * control gets its own instance.
     */
    private fun createTintTransform(): ColoredQuad {
        val quad = ColoredQuad()
        quad.color = secondaryColor
        quad.alpha = alpha
        return quad
    }

    /**
     * Same quad as createTintTransform, typed as a container; being a getter, each read of tint
     * builds a new quad.
     */
    private val tint: DisplayObjectContainer
        get() {
            val quad = ColoredQuad()
            quad.color = secondaryColor
            quad.alpha = alpha
            return quad
        }

    /**
     * Public read access to the host passed to the constructor; TooltipInit uses it to look up the
     * "highlightColor" value.
     */
    val uIManager: ViewHost
        get() = uiManager

    /**
     * Default skins initializer.
     */
    private open inner class DefaultSkinInit : ControlInitializer() {
        /**
         * Open so SmallFontSkinInit can extend it. The cast throws ClassCastException if the
         * control passed in is not a Button2.
         */
        override fun init(control: Control) {
            val button = control as Button2
            defaultInitButton(button)
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDenseAlphaKey("darkBackgroundAlpha")
            skin.setDenseColorKey("darkBackgroundColor")
            button.defaultSkin = skin
        }
    }

    /**
     * Registered for TimeLabel so that class has an entry that deliberately leaves the control
     * untouched.
     */
    private inner class NoOpInit : ControlInitializer() {
        override fun init(control: Control) {}
    }

    /**
     * Runs the full default button setup first, then replaces only the font, so padding and skin
     * stay the defaults.
     */
    private inner class SmallFontSkinInit : DefaultSkinInit() {
        override fun init(control: Control) {
            super.init(control)
            (control as Button2).fontStyle = smallFontStyle
        }
    }

    /**
     * Game button.
     */
    private inner class GameButtonInit : ControlInitializer() {
        /**
         * A solid blue-tinted button with fixed colors instead of theme keys: 0.8 alpha when
         * highlighted and 0.6 in the dense state, with a white label.
         */
        override fun init(control: Control) {
            val button = control as Button2
            defaultInitButton(button)
            // Overrides the default touch height of 44 × scale; the touch width stays 44 × scale.
            button.minTouchHeight = 60 * scale
            // Cleared so the button's own alpha and color are not driven by theme keys, which the
            // fixed white label relies on.
            button.alphaKey = null
            button.colorKey = null
            val label = TextField(mediumFontStyle)
            label.color = 0xffffff
            label.alpha = 1f
            button.label = label
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.name = "skin"
            skin.setHighlightAlpha(0.8f)
            skin.setHighlightColor(0x113F6F)
            skin.setDenseColor(0x113F6F)
            skin.setDenseAlpha(0.6f)
            button.defaultSkin = skin
        }
    }

    /**
     * Same base as other buttons, but vertical padding rises from 4 to 8 × scale so all four sides
     * match, over a dark 0x222222 rounded background.
     */
    private inner class AlarmPromptButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button2
            defaultInitButton(button)
            // Horizontal padding already equals 8 × scale from defaultInitButton; it is set again
            // along with the vertical padding.
            val paddingHorizontal = 8f * scale
            val paddingVertical = 8f * scale
            button.paddingLeft = paddingHorizontal
            button.paddingRight = paddingHorizontal
            button.paddingTop = paddingVertical
            button.paddingBottom = paddingVertical
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.name = "skin"
            skin.setHighlightAlpha(0.4f)
            skin.setHighlightColor(0x222222)
            skin.setDenseAlpha(0.8f)
            skin.setDenseColor(0x222222)
            button.defaultSkin = skin
        }
    }

    /**
     * Does not call defaultInitButton, so every size, padding and skin is set here, and
     * supportsRtl is switched on for this button.
     */
    private inner class LiveButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button2
            button.supportsRtl = true
            val atlas = WeatherSession.current().task
            // Horizontal flip for RTL locales; the focused state below repeats the same flip on
            // its own image so both states face the same way.
            val upState = SplitImage(liveUpSkin)
            // Mirrored for right-to-left locales
            if (LocaleStrings.isRtl) {
                upState.scaleX = -1f
            }
            val upSkin = HighlightOverlay(upState)
            upSkin.name = "skin"
            upSkin.setAlphaKey("backgroundAlpha")
            upSkin.setColorKey("backgroundColor")
            upSkin.setDenseAlphaKey("darkBackgroundAlpha")
            upSkin.setDenseColorKey("darkBackgroundColor")
            button.alphaKey = "alpha"
            button.colorKey = "color"
            // Overwrites the "skin" name set above, so this overlay ends up named "liveButton
            // upSkin".
            upSkin.name = "liveButton upSkin"
            button.defaultSkin = upSkin
            // A separate SplitImage over the same layout is needed because the focused skin must
            // be its own display object.
            val overlayState = SplitImage(liveUpSkin)
            if (LocaleStrings.isRtl) {
                overlayState.scaleX = -1f
            }
            val overSkin = HighlightOverlay(overlayState)
            overSkin.name = "skin"
            overSkin.setHighlightAlpha(1f)
            overSkin.setColorKey("focusColor")
            overSkin.setDenseAlpha(1f)
            button.focusedSkin = overSkin
            button.isFocusable = true
            // Several sizes here are truncated with toInt to whole pixels: at scale 1.5, 12 × 1.5
            // = 18 stays 18, while 5 × 1.5 = 7.5 becomes 7.
            button.iconGap = (12 * scale).toInt().toFloat()
            var rightToLeftPadding = 0f
            var leftToRightPadding = 0f
            // Phones drop vertical padding and use uneven side values (5 and 8 × scale); other
            // devices get 20 × scale on both sides.
            if (DeviceProfile.isPhone) {
                button.paddingTop = 0f * scale
                button.paddingBottom = 0f * scale
                leftToRightPadding = 5 * scale
                rightToLeftPadding = 8 * scale
            } else {
                button.paddingTop = (10 * scale).toInt().toFloat()
                button.paddingBottom = (10 * scale).toInt().toFloat()
                leftToRightPadding = (20 * scale).toInt().toFloat()
                rightToLeftPadding = (20 * scale).toInt().toFloat()
            }
            // The left side depends on direction and the right side always takes the RTL value.
            // Phone at scale 2: LTR gives left 10 and right 16; RTL gives 16 and 16.
            button.paddingLeft = (if (LocaleStrings.isRtl) rightToLeftPadding else leftToRightPadding).toInt().toFloat()
            button.paddingRight = rightToLeftPadding.toInt().toFloat()
            button.label = TextField(mediumFontStyle)
            button.setMinWidth((70 * scale).toInt().toFloat())
            button.setMinHeight((35 * scale).toInt().toFloat())
            button.minTouchWidth = 30 * scale
            button.minTouchHeight = 75 * scale
            val icon = TextureSprite(atlas.createTextureRegion("live-rewind"))
            button.content = icon
            // When mirrored, the icon's pivot moves by +12 × scale; otherwise it moves by −5 ×
            // scale, nudging the rewind icon's position within the button.
            if (LocaleStrings.isRtl) {
                icon.scaleX = -1f
                icon.pivotX = icon.pivotX + 12 * scale
            } else {
                icon.pivotX = icon.pivotX - 5 * scale
            }
            button.colorOverride = 0xffffff
            button.alignment = Button2.ALIGN_LEFT
        }
    }

    private inner class TransparentButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button2
            defaultInitButton(button)
            button.defaultSkin = createTransparentSkin()
            button.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * Square focusable TV button: a 53 × scale minimum on both axes and 4 × scale padding, with
     * the rounded background and the focus skin.
     */
    private inner class TvButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button2
            defaultInitButton(button)
            val s = scale
            var p = 4 * s
            button.paddingTop = p
            button.paddingBottom = p
            button.paddingLeft = p
            button.paddingRight = p
            // p is reused: first it holds the padding, then the minimum size.
            p = 53 * s
            button.setMinWidth(p)
            button.setMinHeight(p)
            button.fontStyle = mediumFontStyle
            button.defaultSkin = createBackgroundSkin()
            button.focusedSkin = createFocusedSkin()
            button.isFocusable = true
        }
    }

    /**
     * No defaultInitButton call, so this button keeps whatever padding and size it had; only a
     * tinted small-circle skin and the close icon content are set.
     */
    private inner class CloseButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button2
            val atlas = WeatherSession.current().task
            val s = HighlightOverlay(atlas.getRegion("small-circle"))
            s.setAlphaKey("backgroundAlpha")
            s.setColorKey("backgroundColor")
            button.defaultSkin = s
            button.alphaKey = "alpha"
            button.colorKey = "color"
            button.content = WeatherSession.current().task.getRegion("small-close-icon")
        }
    }

    /**
     * Gives the tooltip a pointer sprite and the small font, colored with the host's
     * "highlightColor" integer.
     */
    private inner class TooltipInit : ControlInitializer() {
        override fun init(control: Control) {
            val tip = control as TooltipControl
            val arrowTexture = WeatherSession.current().task.createTextureRegion("tooltip-pointer")
            val arrow = TextureSprite(arrowTexture)
            // Centers the pointer horizontally on its pivot; a 20-pixel-wide arrow gets pivotX 10.
            arrow.pivotX = arrow.width / 2
            tip.setPointer(TooltipPointer(arrow))
            val highlightColor = uIManager.getInt("highlightColor")
            tip.setFontStyle(smallFontStyle)
            tip.setTextColor(highlightColor)
        }
    }

    /**
     * Every SkinnedControl handled here gets its own tint quad as its default look and a focus
     * skin.
     */
    private inner class SwitchSkinInit : ControlInitializer() {
        override fun init(control: Control) {
            val switcher = control as SkinnedControl
            switcher.setDefaultSkin(createTintTransform())
            switcher.setFocusedSkin(createFocusedSkin())
        }
    }

    /**
     * Only the transparent default skin is applied; the header location button gets no focus skin
     * from this initializer.
     */
    private inner class DefaultSkinOnlyInit : ControlInitializer() {
        override fun init(control: Control) {
            val control = control as SkinnedControl
            control.setDefaultSkin(createTransparentSkin())
        }
    }

    /**
     * Same rounded, named background as DefaultSkinInit, but set through LocationSearchButton's
     * own setters along with its alpha and color key names.
     */
    private inner class SkinnedButtonInit : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as LocationSearchButton
            button.setAlphaName("alpha")
            button.setColorName("color")
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDenseAlphaKey("darkBackgroundAlpha")
            skin.setDenseColorKey("darkBackgroundColor")
            button.setDefaultSkin(skin)
            button.setFocusedSkin(createFocusedSkin())
        }
    }

    /**
     * The header's content is the dark flat quad, whose dense state switches to the plain
     * background keys; rightInset is 0 at any scale.
     */
    private inner class TextLayerInit : ControlInitializer() {
        override fun init(control: Control) {
            val layer = control as HeaderView
            layer.rightInset = 0 * scale
            layer.setContent(createDarkBackgroundSkin())
            layer.skin = mediumFontStyle
        }
    }

    private inner class TimeIndicatorInit : ControlInitializer() {
        override fun init(control: Control) {
            val indicator = control as TimeIndicator
            indicator.setDefaultSkin(createBackgroundSkin())
            // The transparent skin is explicitly set to null, leaving only the background skin.
            indicator.setTransparentSkin(null)
        }
    }

    private inner class SkinOnlyInit : ControlInitializer() {
        override fun init(control: Control) {
            (control as SkinnedControl).setDefaultSkin(createBackgroundSkin())
        }
    }

    /**
     * Both crumb textures are loaded per init call, so each crumb bar gets its own regions.
     */
    private inner class CrumbBarInit : ControlInitializer() {
        override fun init(control: Control) {
            val crumbBar = control as CrumbBar
            val atlas = WeatherSession.current().task
            crumbBar.setSelectedCrumbTexture(atlas.createTextureRegion("android-crumb-selected"))
            crumbBar.setCrumbTexture(atlas.createTextureRegion("android-crumb"))
        }
    }

    /**
     * Builds new container and refresh sprites for each header icon button.
     */
    private inner class RoundIconInit : ControlInitializer() {
        override fun init(control: Control) {
            val icon = control as HeaderIconButton
            val atlas = WeatherSession.current().task
            icon.containerIcon = TextureSprite(atlas.createTextureRegion("ic_circle_container_24dp"))
            icon.refreshIcon = TextureSprite(atlas.createTextureRegion("ic_refresh_white_24dp"))
        }
    }

    private inner class FontStyleInit : ControlInitializer() {
        override fun init(control: Control) {
            (control as StyledLabel).fontStyle = smallFontStyle
        }
    }

    /**
     * Same rounded background and keys as the default button, assigned to the folder's skin
     * property.
     */
    private inner class FolderSkinInit : ControlInitializer() {
        override fun init(control: Control) {
            val folder = control as InspectorFolder
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDenseAlphaKey("darkBackgroundAlpha")
            skin.setDenseColorKey("darkBackgroundColor")
            folder.skin = skin
        }
    }

    /**
     * Example: at scale 1 a non-phone gets 196 × 63; its touch area adds 40 to each side length,
     * giving 236 × 103.
     */
    private inner class TemperatureIndicatorInit : ControlInitializer() {
        override fun init(control: Control) {
            val inspector = control as TemperatureIndicator
            var width = 140 * scale
            var height = 45 * scale
            // Non-phone devices scale the base box by 1.4; the touch padding added below is not
            // multiplied by 1.4.
            if (!DeviceProfile.isPhone) {
                width *= 1.4f
                height *= 1.4f
            }
            inspector.setSize(width, height)
            inspector.minTouchHeight = height + 40f * scale
            inspector.minTouchWidth = width + 40f * scale
            inspector.fontStyle = temperatureFontStyle
        }
    }

    /**
     * Wind text reuses the time font style rather than one of its own.
     */
    private inner class PhoneInspectorInit : ControlInitializer() {
        override fun init(control: Control) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = whiteColor
        }
    }

    /**
     * Repeats every PhoneInspectorInit setting, so this variant works alone without the untagged
     * one, then adds an unnamed-key rounded background.
     */
    private inner class PhoneInspectorSkinInit : ControlInitializer() {
        override fun init(control: Control) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = whiteColor
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * The classic inspector takes the medium font as its main style, where the phone inspector
     * uses the small one.
     */
    private inner class ClassicInspectorInit : ControlInitializer() {
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
        }
    }

    /**
     * Same fonts as ClassicInspectorInit plus a rounded background that has no dense-state keys.
     */
    private inner class ClassicInspectorSkinInit : ControlInitializer() {
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            val skin = HighlightOverlay(NineSliceImage(roundRect))
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * Builds the time bar's three skins, its height and margins, the time stripe, the cursor
     * sprites and the layer fonts.
     */
    private inner class TimeBarInit : ControlInitializer() {
        override fun init(control: Control) {
            val bar = control as TimeBar
            val todayNS =
                NineSliceImage(roundRect)
            // Three of the four corners of the "today" slice are reset, leaving the bottom-right
            // one as built from roundRect.
            todayNS.resetBottomLeft()
            todayNS.resetTopLeft()
            todayNS.resetTopRight()
            val todaySkin = HighlightOverlay(todayNS)
            todaySkin.name = "skin"
            todaySkin.setAlphaKey("backgroundAlpha")
            todaySkin.setColorKey("backgroundColor")
            bar.setTodaySkin(todaySkin)
            val tomorrowSkin = HighlightOverlay(NineSliceImage(roundRect))
            tomorrowSkin.name = "skin"
            tomorrowSkin.setAlphaKey("backgroundAlpha")
            tomorrowSkin.setColorKey("backgroundColor")
            bar.setTomorrowSkin(tomorrowSkin)
            val separatorSkin = HighlightOverlay(ColoredQuad())
            separatorSkin.name = "skin"
            separatorSkin.setAlphaKey("darkBackgroundAlpha")
            separatorSkin.setColorKey("darkBackgroundColor")
            bar.setSeparatorSkin(separatorSkin)
            // Phone values first, replaced below for other devices. At scale 1.5 a phone gets
            // height 96, side margin floor(37.5) = 37 and gap 6.
            var barHeight = floor((64 * scale).toDouble()).toFloat()
            bar.sideMargin = floor((25 * scale).toDouble()).toFloat()
            bar.gap = floor((4f * scale).toDouble()).toFloat()
            // The gap is recomputed with the same value, so only the height (floor 85 × scale) and
            // side margin (floor 40 × scale) differ off phone.
            if (!DeviceProfile.isPhone) {
                barHeight = floor((85 * scale).toDouble()).toFloat()
                bar.sideMargin = floor((40 * scale).toDouble()).toFloat()
                bar.gap = floor((4f * scale).toDouble()).toFloat()
            }
            bar.setHeight(barHeight)
            val stripe = SplitImage(timeStripe)
            stripe.name = "timeStripe"
            bar.timeLayer.setStripe(stripe)
            // Time layer height: 24 × scale, or 15 × scale on phones; unlike the bar height it is
            // not floored.
            var h = 24 * scale
            if (DeviceProfile.isPhone) {
                h = 15 * scale
            }
            bar.timeLayer.setHeight(h)
            val cursor = bar.cursor
            // Each frame may be null, since the constructor loaded them without asserting
            // non-null.
            cursor.setBody(TextureSprite(cursorBody))
            cursor.setShadow(TextureSprite(cursorShadow))
            cursor.setDot(TextureSprite(cursorDot))
            cursor.setGlow(TextureSprite(cursorGlow))
            val temperatureLayer = bar.temperatureLayer
            temperatureLayer.fontStyle = mediumFontStyle
            // h is reused for the temperature layer: 24 × scale, or 21.5 × scale on phones.
            h = 24 * scale
            if (DeviceProfile.isPhone) {
                h = 21.5f * scale
            }
            temperatureLayer.setHeight(h)
            bar.timeLayer.fontStyle = smallTimeFontStyle
        }
    }

    /**
     * Takes background color and alpha from the companion, so every forecast panel shares 0x7d7d7d
     * at 0.55.
     */
    private inner class ForecastPanelInit : ControlInitializer() {
        override fun init(control: Control) {
            val panel = control as ForecastPanel
            panel.background = primaryColor
            panel.backgroundAlpha = alpha
        }
    }

    /**
     * The selected look is a two-part DayTileSkin: a tab "front" on the plain background keys and
     * an inverted tab "back" on the dark keys.
     */
    private inner class DayTileInit : ControlInitializer() {
        override fun init(control: Control) {
            val tile = control as DayTile
            tile.setDefaultSkin(createDarkBackgroundSkin())
            val front = HighlightOverlay(NineSliceImage(roundTab))
            front.name = "front"
            front.setAlphaKey("backgroundAlpha")
            front.setColorKey("backgroundColor")
            // The front uses the same keys in both states, so its color does not change between
            // normal and dense.
            front.setDenseAlphaKey("backgroundAlpha")
            front.setDenseColorKey("backgroundColor")
            val back = HighlightOverlay(NineSliceImage(roundTabInverted))
            back.name = "back"
            back.setAlphaKey("darkBackgroundAlpha")
            back.setColorKey("darkBackgroundColor")
            back.setDenseAlphaKey("darkBackgroundAlpha")
            back.setDenseColorKey("darkBackgroundColor")
            val selectedSkin = DayTileSkin(front, back)
            selectedSkin.name = "skin"
            tile.setSelectedSkin(selectedSkin)
            // The focused skin and white focused color are set only when verbose debug logging is
            // off; otherwise the tile gets no focused skin here.
            if (!DebugLog.verbose) {
                val focusedFront = HighlightOverlay(NineSliceImage(roundTab))
                focusedFront.name = "frontFocusedSkin"
                focusedFront.setHighlightAlpha(1f)
                focusedFront.setColorKey("focusColor")
                focusedFront.setDenseAlpha(1f)
                val focusedBack = HighlightOverlay(NineSliceImage(roundTabInverted))
                focusedBack.name = "backFocusedSkin"
                // The focused back sets no dense keys, unlike the selected back built above.
                focusedBack.setAlphaKey("darkBackgroundAlpha")
                focusedBack.setColorKey("darkBackgroundColor")
                val focusedSkin = DayTileSkin(focusedFront, focusedBack)
                focusedSkin.name = "skin"
                tile.setFocusedSkin(focusedSkin)
                tile.focusedColor = 0xffffff
            }
            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class DayTileSeparatorInit : ControlInitializer() {
        override fun init(control: Control) {
            val panel = control as DayTileSeparator
            panel.setDefaultSkin(createDarkBackgroundSkin())
            // Reading tint creates a new quad, so each separator gets its own selected skin.
            panel.selectedSkin = tint
        }
    }

    private inner class WeatherStatePanelInit : ControlInitializer() {
        override fun init(control: Control) {
            val panel = control as WeatherStatePanel
            panel.setDefaultSkin(createBackgroundSkin())
        }
    }

    /**
     * Registered for both HeaderPanelBase and WallpaperStageLayer, yet init casts to
     * LandscapePanel, so it works only on controls that are LandscapePanel instances.
     */
    private inner class YoTileInit : ControlInitializer() {
        override fun init(control: Control) {
            val panel = control as LandscapePanel
            panel.setDefaultSkin(createBackgroundSkin())
        }
    }

    /**
     * Nothing extra is released when the theme is disposed.
     */
    override fun doDispose() {}

    /**
     * Shared by every instance; the public setters are private, so other code can only read these
     * values.
     */
    companion object {
        private val fontFamily = "sans-serif"
        /**
         * Used as the alpha for the tint quads and the forecast panel background.
         */
        var alpha = 0.55f
            private set
        var primaryColor = 0x7d7d7d
            private set
        /**
         * Private, and used only by the tint quads built in this class.
         */
        private var secondaryColor = 0x7d7d7d
        var whiteColor = 0xffffff
            private set
    }
}
