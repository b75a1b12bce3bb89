package rs.lib.animator

import android.animation.TimeInterpolator
import android.os.SystemClock
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

/**
 * An animation that runs for a duration on the thread that starts it, in ticks of about 16 ms.
 * Each tick hands the interpolated fraction (0 to 1) to apply(); listeners hear of start, end and
 * cancel.
 */
abstract class Animator {
    interface AnimatorListener {
        fun onAnimationStart(animation: Animator)
        fun onAnimationEnd(animation: Animator)
        fun onAnimationCancel(animation: Animator)
        fun onAnimationRepeat(animation: Animator)
    }

    private val listeners = ArrayList<AnimatorListener>()
    private var interpolator: TimeInterpolator? = null
    private var duration = 300L
    private var startMs = 0L
    private val timer = MinuteTimer(16)
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            step()
        }
    }

    fun addListener(listener: AnimatorListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnimatorListener) {
        listeners.remove(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun getDuration(): Long = duration

    fun setInterpolator(value: TimeInterpolator?) {
        interpolator = value
    }

    fun isRunning(): Boolean = timer.isRunning()

    fun isPlaying(): Boolean = isRunning()

    open fun start() {
        if (isRunning()) return
        begin()
        startMs = SystemClock.uptimeMillis()
        timer.onTick.add(tickListener)
        timer.start()
        for (l in ArrayList(listeners)) l.onAnimationStart(this)
        if (duration <= 0) step()
    }

    /**
     * Stops where it is.
     */
    fun cancel() {
        if (!isRunning()) return
        stopTimer()
        for (l in ArrayList(listeners)) l.onAnimationCancel(this)
        for (l in ArrayList(listeners)) l.onAnimationEnd(this)
    }

    /**
     * Jumps to the end value.
     */
    fun end() {
        if (!isRunning()) return
        apply(1f)
        finish()
    }

    private fun step() {
        val t = if (duration <= 0) 1f else Math.min(1f, (SystemClock.uptimeMillis() - startMs) / duration.toFloat())
        apply(interpolator?.getInterpolation(t) ?: t)
        if (t >= 1f) finish()
    }

    private fun finish() {
        stopTimer()
        for (l in ArrayList(listeners)) l.onAnimationEnd(this)
    }

    private fun stopTimer() {
        timer.stop()
        timer.onTick.remove(tickListener)
    }

    /**
     * Called once on start, before the first tick.
     */
    protected abstract fun begin()

    protected abstract fun apply(fraction: Float)
}
