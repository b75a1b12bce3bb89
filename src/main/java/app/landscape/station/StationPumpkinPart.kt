/*
 * Shows three pumpkins in the station landscape only while the stage model's day reports notable
 * date 1. Attach and changes to the day or the whole model call updateContent. updateContent adds
 * or removes pumpkins only when that date flag differs from pumpkinsAdded. The pumpkins list
 * tracks what was added, so removeContent disposes just those and empties the list. Detach drops
 * any pumpkins and resets the flag, so attaching again rebuilds them.
 */
package app.landscape.station

import kotlin.math.PI
import rs.lib.util.RandomUtil
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class StationPumpkinPart : LandscapePart() {
    private var pumpkinsAdded = false
    private val pumpkins = ArrayList<Pumpkin>()

    private fun addPumpkin(pumpkin: Pumpkin) {
        contentContainer.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun addContent() {
        val l = view.landscape as StationLandscape
        // The projector is required here. If it is null, an IllegalStateException is thrown before
        // any pumpkin is created.
        l.model.projector ?: throw IllegalStateException("Required value was null.")
        // All three pumpkins share this worldZ. Their placement comes from explicit screen
        // coordinates, and each gets its own random tilt of -10 to 10 degrees in radians.
        val wz = 790f * vectorScale
        var o = createPumpkin().apply {
            worldZ = wz
            screenX = 283.45f * vectorScale
            screenY = 1161.35f * vectorScale
            rotation = (PI * RandomUtil.randomFloatBetween(-10f, 10f) / 180).toFloat()
            scale = 0.6f
        }
        addPumpkin(o)
        o = createPumpkin().apply {
            worldZ = wz
            screenX = 712.6f * vectorScale
            screenY = 1161.35f * vectorScale
            rotation = (PI * RandomUtil.randomFloatBetween(-10f, 10f) / 180).toFloat()
            scale = 0.6f
        }
        addPumpkin(o)
        // The third pumpkin sits higher on screen and is smaller, at scale 0.4.
        o = createPumpkin().apply {
            worldZ = wz
            screenX = 849.25f * vectorScale
            screenY = 1135.4f * vectorScale
            rotation = (PI * RandomUtil.randomFloatBetween(-10f, 10f) / 180).toFloat()
            scale = 0.4f
        }
        addPumpkin(o)
    }

    private fun createPumpkin(): Pumpkin {
        val landscape = view.landscape as StationLandscape
        val projector = landscape.model.projector
        return Pumpkin(view).apply {
            setZOrderUpdateEnabled(true)
            // The projector is shared with the landscape model and may be null here.
            this.projector = projector
        }
    }

    private fun removeContent() {
        var i = 0
        val n = pumpkins.size
        while (i < n) {
            pumpkins[i].dispose()
            i++
        }
        // Emptying the list after disposal means a later addContent starts with only new pumpkins.
        pumpkins.clear()
    }

    private fun updateContent() {
        val isHalloweenDate = landscape.stageModel.day.isNotableDate(1)
        // If the flag already matches the date, the call does nothing. This keeps repeated day
        // changes from duplicating pumpkins or disposing them twice.
        if (pumpkinsAdded == isHalloweenDate) return

        pumpkinsAdded = isHalloweenDate
        if (pumpkinsAdded) {
            addContent()
            return
        }

        removeContent()
    }

    override fun doAttach() {
        updateContent()
    }

    override fun doDetach() {
        if (pumpkinsAdded) {
            pumpkinsAdded = false
            removeContent()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // Other stage model changes cannot affect the date check, so they are ignored.
        if (!delta.all && !delta.day) return
        updateContent()
    }
}
