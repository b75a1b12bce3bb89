/*
 * Function object returning a new MinuteTimer, built with 1000L, per call.
 */
package yo.lib.mp.model.location.weather

import rs.lib.mp.time.MinuteTimer

internal object PeriodTimerFactory : () -> MinuteTimer {
    override fun invoke(): MinuteTimer {
        return MinuteTimer(1000L)
    }
}
