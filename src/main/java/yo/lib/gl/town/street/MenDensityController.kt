/*
 * Gives the density of people on the street for the current local hour from a keyframed curve over
 * the day, unless debugDensity holds a non-NaN value, which then overrides it.
 */
package yo.lib.gl.town.street

import app.core.FloatInterpolator
import app.core.Keyframe
import yo.lib.gl.stage.model.YoStageModel

class MenDensityController(val stageModel: YoStageModel) {
    var debugDensity = Float.NaN

    companion object {
        /**
         * Keyframes map hour to density: 1.0 at hours 8–9 and 18–19, and 0.083 at hour 0.
         */
        private val ourDensityInterpolator = FloatInterpolator(arrayOf(Keyframe(0f, 0.083333336f), Keyframe(7f, 0.33333334f), Keyframe(8f, 1.0f), Keyframe(9f, 1.0f), Keyframe(10f, 0.5833333f), Keyframe(17f, 0.5833333f), Keyframe(18f, 1.0f), Keyframe(19f, 1.0f), Keyframe(21f, 0.75f), Keyframe(22f, 0.41666666f), Keyframe(23f, 0.16666667f)))
    }

    fun findCurrentDensity(): Float {
        if (!debugDensity.isNaN()) {
            return debugDensity
        }
        val hour = stageModel.moment.getLocalRealHour()
        return ourDensityInterpolator[hour] as Float
    }
}
