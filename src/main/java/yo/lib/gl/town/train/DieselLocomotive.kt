/*
 * Draws a diesel locomotive and supplies its horn and engine sounds, volumes and attach point to
 * the Locomotive base class. The constructor finds the body, glass, colour and top parts in the
 * container, tints them, and places the engineer and the headlight at offsets scaled by the view's
 * vector scale. doUpdateLight recolours the body for its distance, tints the glass differently in
 * darkness and by day, and shows the headlight only in darkness, lit with the "light" transform
 * for the same distance.
 */
package yo.lib.gl.town.train

import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rect2
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.man.Man

class DieselLocomotive(train: Train, landscapeView: LandscapeView, locoContainer: DisplayObjectContainer, engineer: Man, headlight: DisplayObject) : Locomotive(train, landscapeView, locoContainer) {
    private val locoContainer: DisplayObjectContainer
    private val headlight: DisplayObject

    /**
     * These overrides are the only sound settings this class gives the base class.
     */
    protected override fun getHornSoundPath(): String {
        return "train/diesel_horn"
    }

    protected override fun getHornVolume(): Float {
        return 2.0f
    }

    protected override fun getEngineSoundPath(): String {
        return "train/diesel_engine_loop.ogg"
    }

    protected override fun getMaxEngineVolume(): Float {
        return 0.4f
    }

    private val body: DisplayObjectContainer
    private val glass: DisplayObjectContainer
    private val color1: DisplayObjectContainer
    private val color2: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val lightCt: FloatArray
    val airCt: FloatArray
    val v: FloatArray

    init {
        airCt = ColorMatrix.identity()
        v = ColorMatrix.identity()
        this.locoContainer = locoContainer
        this.headlight = headlight
        body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
        glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
        color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
        color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
        top = body.getChildByNameOrNull("top") as DisplayObjectContainer
        lightCt = ColorMatrix.identity()
        val vectorScale = landscapeView.vectorScale
        attachX = (456.7f * vectorScale)
        top.setColorLight(8947848)
        color1.setColorLight(9779500)
        color2.alpha = 0.5f
        // The engineer goes in at index 0, so every other part of the locomotive draws over it.
        engineer.autodispose = true
        locoContainer.addChildAt(engineer, 0)
        engineer.x = (45 * vectorScale)
        engineer.y = (-64 * vectorScale)
        headlight.x = (17 * vectorScale)
        headlight.y = (-47 * vectorScale)
        headlight.name = "head_light"
        // The headlight gets a zero-sized hit rect.
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    override fun doUpdateLight() {
        // Nothing is recoloured while the locomotive is not on a stage.
        if (stage == null) return

        val p = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(lightCt, p)
        body.setColorTransform(lightCt)
        val ct = glass.requestColorTransform()
        if (stageModel.light.isDarkForHuman()) {
            ColorMatrix.setOffsetRgb(v, 9207617, 0.5f)
            ColorMatrix.multiply(v, airCt, ct)
        } else {
            ColorMatrix.setFromRgb(v, 7571852, 0.8f)
            ColorMatrix.multiply(v, airCt, ct)
        }
        glass.applyColorTransform()
        // The headlight's visibility and its tint are both decided by the same darkness test on
        // every light update.
        headlight.isVisible = stageModel.light.isDarkForHuman()
        if (headlight.isVisible) {
            val ct2 = headlight.requestColorTransform()
            stageModel.findColorTransform(ct2, p, "light")
            headlight.applyColorTransform()
        }
    }
}
