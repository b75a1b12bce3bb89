package yo.lib.gl.stage.sky

import rs.lib.gl.display.Container
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.EventListener

import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.sky.model.SkyModel

/**
 * A box that forms one layer of the sky.
 */
open class SkyPartBox(@JvmField protected var sky: Sky) : Container() {
    private var isContentVisible = false

    val skyModel: SkyModel
        get() = sky.model

    val stageModel: YoStageModel
        get() = skyModel.stageModel


    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    private val onSkyModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            // Subclasses receive sky model deltas only while the content is visible, because the
            // listener is attached only then.
            doSkyChange(event as DeltaEvent)
        }
    }


    protected open fun doSkyChange(e: DeltaEvent) {
    }

    /**
     * Stretches every Container child to this box's full bounds; other children keep their
     * own bounds.
     */
    protected fun layoutExpandChildren() {
        for (i in children) {
            if (i !is Container) continue
            i.setBounds(0f, 0f, getWidth(), getHeight())
        }
    }


    override fun setContentVisible(value: Boolean) {
        // Repeated calls with the same value return early, so the sky model listener is never
        // added twice or removed when it was not added.
        if (isContentVisible == value) return
        super.setContentVisible(value)
        isContentVisible = value

        // listen to the sky model only while the content is visible
        if (value) {
            skyModel.onChange.addListener(onSkyModelChange)
        } else {
            skyModel.onChange.removeListener(onSkyModelChange)
        }
    }


}
