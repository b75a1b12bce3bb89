/*
 * Carries task progress, a target override and a handshake for answers that arrive later. A
 * listener that will answer asynchronously increments pendingAsyncResponseCount. The
 * dispatchRunnable then runs either at dispatch completion with nothing pending, or when
 * finishAsyncResponse settles the count. The companion supplies the event name strings.
 */
package rs.lib.mp.task

import rs.lib.mp.Crashlytics
import rs.lib.mp.x.Event

open class TaskEvent(name: String) : Event(name) {
    private var myTarget: Any? = null
    var progress: Int = 0
    var total:Int = 0
    var pendingAsyncResponseCount: Int = 0
    var dispatchRunnable: rs.lib.mp.Task2? = null
    var callback:Callback2? = null
    private var dispatched = false

    /**
     * If no target was set here, the Event's own target is returned.
     */
    override fun getTarget(): Any? = this.myTarget ?: super.getTarget()

    override fun setTarget(value: Any?) {
        this.myTarget = value
    }

    /**
     * Suppose one listener has raised the count to 1. Here dr does not run, and it waits for
     * finishAsyncResponse to bring the count to 0.
     */
    override fun doDispatchComplete() {
        val dr = dispatchRunnable ?: return
        if (pendingAsyncResponseCount == 0) dr.run()
    }

    open fun getTask(): Task2 {
        // The target must be a Task2; any other target fails this cast.
        return target as Task2
    }

    /**
     * The task as a property, for Kotlin callers that read it so (Java's subclasses override getTask).
     */
    val task: Task2
        @JvmName("taskValue") get() = getTask()

    fun markDispatched() {
        dispatched = true
    }

    fun isDispatched() = dispatched

    /**
     * A count below zero is reported to Crashlytics, not thrown, and execution continues.
     */
    fun finishAsyncResponse() {
        pendingAsyncResponseCount--
        if (pendingAsyncResponseCount<0) Crashlytics.recordException(IllegalStateException("this.pendingAsyncResponseCount=${this.pendingAsyncResponseCount}"))
        if (myIsDispatched && pendingAsyncResponseCount == 0) dispatchRunnable?.run()
    }

    companion object {
        private const val START = "start"
        private const val PROGRESS = "progress"
        private const val ERROR = "error"
        private const val FINISH = "finish"
        private const val LAUNCH = "launch"
        fun getStartName() = START
        fun getProgressName() = PROGRESS
        fun getErrorName() = ERROR
        fun getFinishName() = FINISH
        fun getLaunchType() = LAUNCH
        fun getLabelChangeName() = LABEL_CHANGE

        private const val LABEL_CHANGE = "labelChange"
    }

    interface Callback2 {
        fun onResult(clearError: Boolean, complete:Boolean)
    }
}
