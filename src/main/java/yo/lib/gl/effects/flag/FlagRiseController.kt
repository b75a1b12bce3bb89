package yo.lib.gl.effects.flag

import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

/**
 * Raises the flag of a flag part up its pole on the national day: from the pole's foot to its top
 * in RISE_MS.
 */
class FlagRiseController(private val part: FlagPart) {
    private val timer = MinuteTimer(TICK_MS)
    private var elapsedMs = 0L
    private var topY = 0f
    private var bottomY = 0f

    private val onTick = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            tick()
        }
    }

    fun start() {
        val flag = part.flag ?: return
        topY = flag.y
        // The flag starts hanging just above the foot of the pole.
        bottomY = -flag.getHeight()
        flag.y = bottomY
        elapsedMs = 0
        timer.onTick.addListener(onTick)
        timer.start()
    }

    private fun tick() {
        val flag = part.flag ?: return dispose()
        elapsedMs += TICK_MS
        val phase = (elapsedMs.toFloat() / RISE_MS).coerceAtMost(1f)
        flag.y = bottomY + (topY - bottomY) * phase
        if (phase >= 1f) dispose()
    }

    fun dispose() {
        timer.stop()
        timer.onTick.removeListener(onTick)
    }

    companion object {
        private const val TICK_MS = 40L
        private const val RISE_MS = 8000L
    }
}
