/*
 * Groups Lantern children, named lantern1 to lanternN, that share one distance. On attach it turns
 * the wind model's speed into lanternWindForce and listens for wind changes. On each change it
 * recomputes the force and then tells every Lantern child, which reads the force back through its
 * parent. The listener is removed on detach.
 */
package yo.lib.gl.town.lantern

import rs.lib.gl.physics.QuadraticDrag
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.util.DynamicWindModel

/**
 * Group of lanterns placed at the same distance
 */
class Lanterns : LandscapePart {
    private val myWindModel: DynamicWindModel
    var lanternWindForce: Float = 0.toFloat()
        private set

    var nightLightMask: DisplayObjectContainer? = null

    constructor(count: Int, distance: Float, windModel: DynamicWindModel) : super() {
        myWindModel = windModel
        this.distance = distance
        var i = 0
        while (i < count) {
            // Incrementing first makes names start at 1: a count of 3 gives lantern1, lantern2 and
            // lantern3.
            i++
            val name = "lantern" + i
            add(Lantern(distance, name))
        }
    }

    private fun computeLanternWindForce(): Float {
        var v = myWindModel.speed
        // Speed is clamped to [-8, 8] before drag, so 12 becomes 8 and -10 becomes -8.
        if (Math.abs(v) > 8) {
            if (v > 0) {
                v = 8f
            } else {
                v = -8f
            }
        }
        return QuadraticDrag.computeDrag(v, 3f)
    }

    private fun onWindSpeedChange(event: Any?) {
        // The force is stored before the children are notified, because each lantern reads it from
        // here.
        lanternWindForce = computeLanternWindForce()
        val n = children.size
        for (i in 0..n - 1) {
            val lantern = children.get(i) as LandscapePart
            if (lantern is Lantern) {
                lantern.onWindSpeedChange()
            }
        }
    }

    override fun doAttach() {
        lanternWindForce = computeLanternWindForce()
        myWindModel.onChange.addListener(::onWindSpeedChange)
    }

    override
    fun doDetach() {
        myWindModel.onChange.removeListener(::onWindSpeedChange)
    }

    /**
     * The index is 0-based while the names are 1-based, and the cast throws if that child is not a
     * Lantern.
     */
    fun getLanternAtIndex(i: Int): Lantern {
        return children.get(i) as Lantern
    }
}
