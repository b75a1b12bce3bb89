/*
 * Shows two pumpkins in the Americana landscape only while the stage model's day reports notable
 * date 1, and takes them away otherwise. Attach and day-related stage model changes both go
 * through updateContent, which compares the wanted state with pumpkinsAdded and calls addContent
 * or removeContent only when the two differ. The pumpkins list records what was put into
 * contentContainer, so removal disposes exactly those. Detach clears the flag, so a later attach
 * rebuilds the pumpkins.
 */
package app.landscape.halloween

import kotlin.math.PI
import rs.lib.util.RandomUtil
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class AmericanaPumpkinPart : LandscapePart() {
    private var pumpkinsAdded = false
    private val pumpkins = ArrayList<Pumpkin>()

    private fun addPumpkin(pumpkin: Pumpkin) {
        contentContainer.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun addContent() {
        val landscape = view.landscape as AmericanaLandscape
        val projector = checkNotNull(landscape.model.projector)
        // The random tilt is drawn in degrees and converted to radians, so 10 becomes about
        // 0.1745. worldZ comes from the projector's solveOffset for the given screen offset.
        var pumpkin = createPumpkin().apply {
            screenX = 441 * vectorScale
            rotation = (PI * RandomUtil.randomFloatBetween(-10f, 10f) / 180).toFloat()
            worldZ = projector.solveOffset(1132 * vectorScale)
            scale = 0.6f
        }
        addPumpkin(pumpkin)
        pumpkin = createPumpkin().apply {
            screenX = 856 * vectorScale
            rotation = (PI * RandomUtil.randomFloatBetween(-10f, 10f) / 180).toFloat()
            worldZ = projector.solveOffset(1125 * vectorScale)
            scale = 0.5f
        }
        addPumpkin(pumpkin)
    }

    private fun createPumpkin(): Pumpkin {
        val landscape = view.landscape as AmericanaLandscape
        val projector = landscape.model.projector
        return Pumpkin(view).apply {
            setZOrderUpdateEnabled(true)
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
        pumpkins.clear()
    }

    private fun updateContent() {
        val isHalloweenDate = landscape.stageModel.day.isNotableDate(1)
        // Acting only on a change keeps repeated calls from adding a second set of pumpkins.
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
        if (!delta.all && !delta.day) return
        updateContent()
    }
}
