/*
 * Models a passenger train with a carriage colour, a doorway flag and a passenger density that
 * carriages read when they randomise. The constructor picks haveDoorways with 50% odds and logs a
 * counter cycled over the size of TEST_COLORS. randomise picks the colour once and recomputes the
 * density from the local hour on every call.
 */
package yo.lib.gl.town.train

import app.core.random.Randomiser
import kotlin.ranges.coerceAtMost
import rs.lib.mp.Log2
import yo.lib.gl.stage.landscape.LandscapeView

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {
    companion object {
        var testColorIndex = 0

        /**
         * As many as the carriage colors below; the log line counts the trains round them.
         */
        val TEST_COLORS = IntArray(3)
    }

    public var passengerDensity: Float = 0.toFloat()
        private set
    /**
     * Weights 0.1, 0.3 and 0.6 go to the three carriage colours.
     */
    private val carriageColorRandomiser: Randomiser<Int>
    /**
     * -1 means no colour has been chosen yet, so a colour is picked only on the first call to
     * randomise.
     */
    public var carriageColor = -1
    val haveDoorways: Boolean

    init {
        carriageColorRandomiser = Randomiser(arrayOf(
            Pair(0.1f, 0x7C3131),
            Pair(0.3f, 0x385675),
            Pair(0.6f, 0x517840)
        ))
        haveDoorways = Math.random() < 0.5
        Log2.info("testColorIndex=" + (testColorIndex % TEST_COLORS.size))
        testColorIndex++
    }

    /**
     * Density comes from the hour curve, then is sometimes skewed toward the other extreme. For
     * example, 0.3 becomes 0.6 with 20% odds and 1 with 10% odds, while 0.8 becomes 0.4 with 20%
     * odds and 0.1 with 10% odds. Both draws are independent, so the second can override the
     * first. The result is then capped at 1.
     */
    fun randomise() {
        if (carriageColor == -1) {
            carriageColor = carriageColorRandomiser.next()
        }

        val hour = stageModel.moment.getLocalRealHour()
        this.passengerDensity = PassengerFactory.densityInterpolator[hour] as Float
        if (this.passengerDensity < 0.5f) {
            if (Math.random() < 0.2) { // sometimes over-load
                this.passengerDensity *= 2f
            }
            if (Math.random() < 0.1) { // seldomly over-load
                this.passengerDensity = 1f
            }
        } else {
            if (Math.random() < 0.2) { // sometimes empty
                this.passengerDensity /= 2f
            }
            if (Math.random() < 0.1) { // seldomly nearly empty
                this.passengerDensity = 0.1f
            }
        }
        this.passengerDensity = 1f.coerceAtMost(this.passengerDensity)
    }
}
