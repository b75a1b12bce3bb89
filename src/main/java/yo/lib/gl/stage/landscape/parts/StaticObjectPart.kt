/*
 * Draws a fixed landscape object and tints it by its distance and by the stage's light and season.
 * On attach, an interactive part whose view is a container gets its optional hit rectangle and a
 * tap listener that re-sends taps through onTap. Detaching removes that listener. Color is
 * recomputed on attach and on stage model changes that touch everything or the light. A part with
 * a snow layer shows it only when snowAlways is set or it is winter; otherwise the whole view is
 * tinted with its material, which becomes snow in winter when snowInWinter is set.
 */
package yo.lib.gl.stage.landscape.parts

import app.event.Signal
import rs.lib.gl.display.TapListener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rect2
import rs.lib.mp.display.RsEvent
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {
    var hitRect: Rect2? = null
    @JvmField
    var interactive: Boolean = false
    var snowAlways = false
    @JvmField
    var snowInWinter = false
    val onTap = Signal<RsEvent>()
    var material = "ground"
    private val tapListener = TapListener()
    private val handleTap: TapListener.Handler

    init {
        this.distance = distance
        handleTap = object : TapListener.Handler {
            override fun handle(e: RsEvent) {
                onTap.dispatch(e)
            }
        }
    }

    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.isInteractive = this.interactive
            if (this.interactive) {
                val hitRect = this.hitRect
                if (hitRect != null) {
                    dob.hitRect = hitRect
                }
                this.tapListener.attach(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        // The interactive flag is read again here, so changing it between attach and detach leaves
        // the attach and detach of the tap listener unbalanced.
        if (this.interactive) {
            this.tapListener.detach()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        var material = this.material
        if (this.snowAlways || this.snowInWinter && this.stageModel.day.seasonId == "winter") {
            material = "snow"
        }
        val container = contentContainer
        // The snow layer may be named snow_mc or snow, and the body body_mc or body. This branch
        // ignores snowInWinter and material and only checks snowAlways and the season.
        var snow = container.getChildByNameOrNull("snow_mc")
        if (snow == null) {
            snow = container.getChildByNameOrNull("snow")
        }
        if (snow != null) {
            var notSnow = container.getChildByNameOrNull("body_mc")
            if (notSnow == null) {
                notSnow = container.getChildByNameOrNull("body") as DisplayObject
            }
            val isWinter = this.stageModel.day.seasonId == "winter"
            snow.isVisible = this.snowAlways || isWinter
            if (this.snowAlways || isWinter) {
                this.setDistanceColorTransform(snow, distance, "snow")
                this.setDistanceColorTransform(notSnow, distance)
                return
            }
            this.setDistanceColorTransform(notSnow, distance)
            return
        }
        // Reached only when there is no snow layer; dob must be set by now or checkNotNull throws.
        val dob = checkNotNull(this.dob)
        stageModel.findColorTransform(dob.requestColorTransform(), distance, material)
        dob.applyColorTransform()
    }
}
