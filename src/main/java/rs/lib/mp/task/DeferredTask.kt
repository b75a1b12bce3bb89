/*
 * Runs work on another thread controller and reports the result on this task's own
 * threadController. The work is a runnable, a target task built from a TaskBuilder, or an existing
 * target task. doStart posts to the target controller, attaches four listeners to the target's
 * signals and starts the target unless it is already running. Each listener re-posts its event to
 * this task's thread, where this task starts, reports progress, dispatches errors or finishes.
 * doFinish detaches the listeners on the target thread and clears the target controller, so a
 * later doStart throws.
 */
package rs.lib.mp.task

import rs.lib.mp.Crashlytics
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

/**
 * Runs a target task, or a runnable, on the target thread controller and forwards
 * its start, progress, errors and finish to this task's thread.
 */
class DeferredTask : Task2 {

    /**
     * Read only in doStart, which builds myTarget once and throws if a target already exists.
     */
    private var myTargetTaskBuilder: TaskBuilder? = null
    private var myTargetThreadController: ThreadController? = null

    private var myTarget: Task2? = null
    var shouldBuildTarget: Boolean = true

    /**
     * Kept as fields so that doFinish can remove these exact instances from the target's signals.
     */
    private val myStartListener: EventListener<Event> = StartListener()
    private val myProgressListener: EventListener<Event> = ProgressListener()
    private val myErrorListener: EventListener<Event> = ErrorListener()
    private val myFinishListener: EventListener<Event> = FinishListener()

    /**
     * When set, doStart runs this on the target thread and then finishes with done, without
     * creating or watching a target task.
     */
    private var runnable: rs.lib.mp.Task2? = null

    /**
     * Covers a target that was started by other code. This task starts too, unless it has already
     * finished or is running.
     */
    private inner class StartListener: EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (threadController.isDisposed) return
            threadController.postAsync {
                if (isFinished) return@postAsync
                if (!isRunning) {
                    start()
                }
            }
        }
    }

    private inner class ProgressListener: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Progress events must be TaskEvents; a null or other event fails this cast.
            val e = event as TaskEvent
            if (threadController.isDisposed) return
            threadController.postAsync {
                if (!isRunning) return@postAsync
                progress(e.progress, e.total)
            }
        }
    }

    /**
     * Mirrors the target's error as a new event on this task's thread and keeps the target's event
     * open until this side has answered.
     */
    private inner class ErrorListener: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as TaskEvent?
            if (threadController.isDisposed) return
            // The pending count stops the target event from running its dispatchRunnable when its
            // own dispatch completes. It runs only after finishAsyncResponse, posted below, brings
            // the count back to zero.
            e!!.pendingAsyncResponseCount++
            // re-dispatches the error on this task's thread and reports the listeners' response back to the target's event
            threadController.postAsync {
                val ce = TaskEvent(TaskEvent.getErrorName())
                ce.target = this@DeferredTask
                // The target's error is copied first, so listeners of this task see it through
                // this task's error.
                error = targetTask!!.error
                errorEvent = ce
                // Runs when ce's dispatch completes. It copies ce's dispatched flag onto the
                // target's event and releases that event's pending response on the target's
                // thread.
                ce.dispatchRunnable = object : rs.lib.mp.Task2 {
                    override fun run() {
                        val dispatched = ce.isDispatched()
                        this@DeferredTask.targetTask!!.threadController.postAsync {
                            if (dispatched) e.markDispatched()
                            e.finishAsyncResponse()
                        }
                    }
                }
                // Listener answers pass through here. clearError clears this task's error at once,
                // and the answer is forwarded to the target event's callback, which must be set.
                ce.callback = object : TaskEvent.Callback2 {
                    override fun onResult(clearError: Boolean, complete: Boolean) {
                        if (clearError) {
                            this@DeferredTask.error = null
                        }
                        this@DeferredTask.targetTask!!.threadController.postAsync {
                            e.callback!!.onResult(clearError, complete)
                        }
                    }
                }
                onErrorSignal.dispatch(ce)
            }
        }

    }

    /**
     * The outcome order is cancellation, then the target's error through errorFinish, then success
     * through done.
     */
    private inner class FinishListener: EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (threadController.isDisposed) return
            threadController.postAsync {
                if (!isRunning) return@postAsync
                if (targetTask!!.isCancelled) {
                    cancel()
                    return@postAsync
                }

                val error = targetTask!!.error
                if (error != null) {
                    errorFinish(error)
                    return@postAsync
                }
                done()
            }
        }
    }


    /**
     * Runnable mode, where no target task ever exists, so doCancel does nothing.
     */
    constructor(targetThreadController: ThreadController, runnable: rs.lib.mp.Task2) {
        myTargetThreadController = targetThreadController
        this.runnable = runnable
    }

    /**
     * Builder mode, where the target is created on the target thread during doStart.
     */
    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) {
        myTargetThreadController = targetThreadController
        myTargetTaskBuilder = targetTaskBuilder
    }

    val targetTask: Task2? get() = myTarget


    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * The existing target supplies the controller. A null target, or a target with no
     * threadController, throws here.
     */
    constructor(target: Task2?) {
        if (target == null) throw RuntimeException("target is null")
        myTarget = target
        myTargetThreadController = target.threadController
            ?: throw IllegalStateException("myTargetThreadController is null")
    }

    /**
     * The target is cancelled on its own thread, and only while it is running. Before a built
     * target exists, this returns at once.
     */
    override fun doCancel() {
        if (myTarget == null) return
        myTargetThreadController!!.postAsync {
            if (!targetTask!!.isRunning) return@postAsync
            targetTask!!.cancel()
        }
    }

    /**
     * Listener removal is posted to the target thread, where the signals are used. The controller
     * reference is dropped straight after posting.
     */
    override fun doFinish(e: TaskEvent) {
        if (myTargetThreadController == null) throw RuntimeException("myTargetThreadController is null, myTarget=${myTarget!!}")
        myTargetThreadController!!.post {
            if (targetTask == null) return@post
            targetTask!!.onStartSignal.removeListener(myStartListener)
            targetTask!!.onProgressSignal.removeListener(myProgressListener)
            targetTask!!.onErrorSignal.removeListener(myErrorListener)
            targetTask!!.onFinishSignal.removeListener(myFinishListener)
        }
        myTargetThreadController = null
    }

    override fun doStart() {
        if (this.isFinished) throw IllegalStateException("Already finished")
        if (myTargetThreadController == null) {
            // The state is recorded for the crash report before the exception is thrown.
            Crashlytics.setBool("running", this.isRunning)
            Crashlytics.setBool("finished", this.isFinished)
            Crashlytics.setString("name", this.name)
            throw IllegalStateException("myTargetThreadController is null")
        }
        myTargetThreadController!!.postAsync {
            // If this task's own controller is gone, results cannot be delivered, so the task
            // cancels itself.
            if (this.threadController.isDisposed) {
                this.cancel()
                return@postAsync
            }
            if (this.isCancelled) return@postAsync
            if (this.runnable != null) {
                runnable!!.run()
                // Completion is posted back to this task's thread. It is skipped if this task
                // stopped running meanwhile, for example after a cancel.
                this.threadController.post {
                    if (!this.isRunning) return@post
                    this.done()
                }
                return@postAsync
            }
            if (this.myTargetTaskBuilder != null) {
                if (this.targetTask != null) throw IllegalStateException("myTarget is not null")
                this.myTarget = this.myTargetTaskBuilder!!.build()
            }
            val target = this.targetTask ?: throw NullPointerException("target is null")
            // A finished target fires no further signals, so its outcome is applied at once with
            // the same order as FinishListener.
            if (target.isFinished) {
                this.threadController.post {
                    if (!this.isRunning) return@post
                    if (target.isCancelled) {
                        this.cancel()
                        return@post
                    }
                    val error = this.targetTask!!.error
                    if (error != null) {
                        this.errorFinish(error)
                        return@post
                    }
                    this.done()
                }
                return@postAsync
            }
            // The listeners are attached before start, so the target's start event is not missed.
            // A target that is already running only gains the listeners.
            target.onStartSignal.addListener(this.myStartListener)
            target.onProgressSignal.addListener(this.myProgressListener)
            target.onErrorSignal.addListener(this.myErrorListener)
            target.onFinishSignal.addListener(this.myFinishListener)
            if (target.isRunning) return@postAsync
            target.start()
        }
    }
}
