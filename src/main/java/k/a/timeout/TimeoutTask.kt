/*
 * Wraps a child task and races it against a MinuteTimer, so whichever finishes first ends this
 * task. A timer tick clears any error, sets timedOut, fires timeoutSignal and finishes. Completion
 * of the child forwards its error unless ignoreErrors is set, and child progress is mirrored onto
 * this task. doFinish detaches every listener, stops the timer and cancels the child only if this
 * task itself was cancelled.
 */
package k.a.timeout

import app.event.Signal
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

class TimeoutTask(timeout: Long, val childTask: Task2) : Task2() {
    @JvmField
    var timedOut: Boolean = false
    @JvmField
    var finishIfIdle = false
    var ignoreErrors = false
    @JvmField
    var timeoutSignal = Signal<Any?>()
    private val timer = MinuteTimer(timeout, 1)

    private val timerListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Clearing the error state makes a timeout finish without an error, so callers must
            // read timedOut to tell it apart from success.
            error = null
            errorEvent = null
            timedOut = true
            timeoutSignal.dispatch(null)
            done()
        }
    }

    init {
        timer.onTick.addListener(timerListener)
    }

    private val progressListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            progress(childTask.units, childTask.totalUnits)
        }
    }

    private val errorListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val taskEvent = event as TaskEvent
            retranslateOnError(taskEvent)
        }
    }

    private val finishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // We listen on our child task to handle error
            if (childTask.isCancelled()) {
                return
            }
            val error = childTask.error
            if (error != null) {
                if (ignoreErrors) {
                    done()
                    return
                }
                errorFinish(error)
                return
            }
            done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.removeListener(timerListener)
        childTask.onErrorSignal.removeListener(errorListener)
        childTask.onFinishSignal.removeListener(finishListener)
        childTask.onProgressSignal.removeListener(progressListener)

        // forward to childTask in case we were cancelled
        if (isCancelled() && !childTask.isFinished()) {
            childTask.cancel()
        }
    }

    override fun doStart() {
        // With finishIfIdle set, a child that is not already running is never started, and this
        // task finishes at once without starting the timer.
        if (finishIfIdle && !childTask.isRunning()) {
            done()
            return
        }
        childTask.onErrorSignal.addListener(errorListener)
        childTask.onFinishSignal.addListener(finishListener)
        childTask.onProgressSignal.addListener(progressListener)
        // A child that is already running is adopted as is rather than restarted.
        if (!childTask.isRunning()) {
            childTask.start()
        }
        timer.start()
    }
}
