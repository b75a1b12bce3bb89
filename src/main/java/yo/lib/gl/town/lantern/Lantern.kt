/*
 * Draws one lantern: a body sprite plus two LanternLamp parts built from the "leftLamp" and
 * "rightLamp" children when the lantern is attached. On attach, and whenever the stage model
 * reports an all, day or light change, the stage model fills two reusable color matrices; the body
 * gets one and both lamps get both. The lamp sticks are aimed from the wind force held by the
 * parent, which must be a Lanterns. The lamps are lateinit, so update and updateSticksForce only
 * work after doAttach.
 */
package yo.lib.gl.town.lantern

import app.gl.TextureSprite
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.effects.eggHunt.Egg
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class Lantern : LandscapePart {
    private lateinit var myBody: TextureSprite
    private lateinit var myLeftLamp: LanternLamp
    private lateinit var myRightLamp: LanternLamp
    @JvmField
    var egg: Egg? = null
    /**
     * Reused buffers that findColorTransform overwrites in place on each update, so no new matrix
     * is made per change.
     */
    private val colorTransform = ColorMatrix.identity()
    private val airColorTransform = ColorMatrix.identity()

    constructor(distance: Float, path: String) : super(path) {
        this.distance = distance
    }

    private fun update() {
        val content = checkNotNull(contentContainer)
        val body = content.getChildByNameOrNull("body") as DisplayObject
        stageModel.findColorTransform(colorTransform, 225f)
        // Same argument as the call above, with the "light" variant; this second matrix goes only
        // to the lamps.
        stageModel.findColorTransform(airColorTransform, 225f, "light")
        body.setColorTransform(colorTransform)
        myLeftLamp.update(colorTransform, airColorTransform)
        myRightLamp.update(colorTransform, airColorTransform)
    }

    private fun updateSticksForce() {
        // The parent's force is negated, so the sticks lean against its sign; the cast throws if
        // the parent is not a Lanterns.
        val force = -(parent as Lanterns).lanternWindForce
        myLeftLamp.stick.setTargetAngle(force)
        myRightLamp.stick.setTargetAngle(force)
    }

    override fun doAttach() {
        val content = checkNotNull(contentContainer)
        content.isInteractive = false
        // The lamps are offset symmetrically, left at -d and right at +d; for example a
        // vectorScale of 2 gives d = 60.
        val d = 30 * vectorScale
        val leftLamp = content.getChildByNameOrNull("leftLamp") as DisplayObjectContainer
        val rightLamp = content.getChildByNameOrNull("rightLamp") as DisplayObjectContainer
        myLeftLamp = LanternLamp(this, leftLamp, -d)
        myRightLamp = LanternLamp(this, rightLamp, d)
        myBody = content.getChildByNameOrNull("body") as TextureSprite
        myBody.isInteractive = false
        // Only the right lamp gets the egg, and only the value held at attach time, so egg must be
        // set before attaching.
        myRightLamp.egg = this.egg
        // This must follow lamp creation, because both calls read the lateinit lamps.
        updateSticksForce()
        update()
    }

    override
    fun doDetach() {
        myLeftLamp.dispose()
        myRightLamp.dispose()
    }

    override
    fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day || delta.light) {
            update()
        }
    }

    fun getHost(): Lanterns {
        return parent as Lanterns
    }

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
