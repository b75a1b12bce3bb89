/*
 * Delivers one bitmap's PixelBuffer, named either by a file path with a cache flag or by an
 * Android resource id, and finishes as soon as BitmapManager can supply it. doStart first asks the
 * manager synchronously. On a miss it moves to the SystemContext controller thread, where it joins
 * a load task the manager already holds, takes a bitmap the manager returns by path, or starts its
 * own BitmapLoadTask. LoadEventListener receives that load task's finish and posts the outcome
 * back to this task's threadController. Cancelling or releasing hands the request back to the
 * manager and clears pixelBuffer.
 */
package app.bitmap

import android.content.Context
import app.core.DebugLog
import app.core.SystemContext
import rs.lib.mp.RsError
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.util.StringUtil

/**
 * Task asynchronously loads bitmap to display.
 * Loads bitmap using cache requests and/or creates LoadTask (if necessary) to load the bitmap
 */
open class BitmapRequestTask : Task2 {

    /**
     * The value -1 means path mode; createLoadTask, createPixelBuffer and releaseResources all
     * branch on it.
     */
    private var resourceId = -1
    private var context: Context? = null
    private var path: String? = null
    private var cacheEnabled = false
    /**
     * The load task being waited on. It is set on the SystemContext controller thread and cleared
     * either there (doCancel) or on threadController (listener).
     */
    private var loadTask: BitmapLoadTask? = null
    private val taskListener = LoadEventListener()

    /**
     * Null until a load succeeds, and reset to null by releaseResources.
     */
    var pixelBuffer: PixelBuffer? = null
        private set

    constructor(path: String, cacheEnabled: Boolean, name: String) {
        this.path = path
        this.cacheEnabled = cacheEnabled
        setName(name + "-path=" + path)
    }

    constructor(context: Context?, resourceId: Int, name: String) {
        this.context = context
        this.resourceId = resourceId
        setName(name + "-resourceId=" + resourceId)
    }

    override fun doCancel() {
        if (DebugLog.verbose) DebugLog.logDebug("BitmapRequestLoadTask.doCancel(), $name")

        // Listener removal is posted to the controller thread, the same thread that attaches it in
        // doStart. The manager release below runs at once on the calling thread.
        SystemContext.requireInstance().controller.post {
            loadTask?.let {
                it.onFinishSignal.removeListener(taskListener)
                loadTask = null
            }
        }

        releaseResources()
    }

    override fun doFinish(e: TaskEvent) {
        if (DebugLog.verbose) DebugLog.logDebug("BitmapRequestLoadTask.doFinish(), $name")
    }

    override fun doStart() {
        if (DebugLog.verbose) DebugLog.logDebug("BitmapRequestLoadTask.doStart(), $name")
        // Fast path: if the manager hands out a buffer right away, the task finishes without any
        // thread hop.
        pixelBuffer = createPixelBuffer()
        if (pixelBuffer != null) {
            done()
            return
        }

        SystemContext.requireInstance().controller.post {
            // Cancellation can arrive between posting and running this block; all work is skipped
            // then.
            if (isCancelled) return@post
            var task = createLoadTask()
            // A load task obtained from the manager is only listened to; it is not started here.
            if (task != null) {
                task.onFinishSignal.addListener(taskListener)
                loadTask = task
                return@post
            }

            pixelBuffer = BitmapManager.getInstance().getPathBitmap(path, cacheEnabled)
            if (pixelBuffer != null) {
                // Completion is posted back to this task's own thread rather than called from the
                // controller thread.
                threadController.post {
                    done()
                }
                return@post
            }

            // The path wins over the context when both are set. With neither, no request can be
            // built and the block throws.
            if (path != null) {
                task = BitmapLoadTask(path!!, cacheEnabled)
            } else {
                if (context != null) {
                    task = BitmapLoadTask(context!!, resourceId)
                } else {
                    throw IllegalStateException("Unexpected input, path=" + path + ", context=" + context)
                }
            }
            task.onFinishSignal.addListener(taskListener)
            loadTask = task
            task.start()
        }
    }

    inner class LoadEventListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Once this request is cancelled, doCancel owns listener cleanup, so the event is
            // ignored.
            if (isCancelled) return

            val task = (event as TaskEvent).task as BitmapLoadTask
            if (DebugLog.verbose) DebugLog.logDebug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), ${name}, cancelled=${task.isCancelled}, task=${StringUtil.formatHash(task.hashCode())}")
            // The listener is detached right away, so each load task notifies this request at most
            // once.
            task.onFinishSignal.removeListener(this)

            if (task.isCancelled) {
                errorFinish(RsError("error", "Cancelled"))
                return
            }

            val pixelBuffer = task.pixelBuffer
            val error = task.error
            // A load that ends with neither a result nor an error is reported by throwing.
            if (error == null && pixelBuffer == null) {
                throw IllegalStateException("PixelBuffer is null with no error, path=" + path)
            }

            // The outcome is applied on this task's thread. An error takes priority; if
            // cancellation is seen by then, done() is skipped but pixelBuffer stays set.
            threadController.post {
                this@BitmapRequestTask.loadTask = null
                this@BitmapRequestTask.pixelBuffer = pixelBuffer
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                if (isCancelled) return@post
                done()
            }
        }
    }

    private fun createLoadTask(): BitmapLoadTask? {
        if (resourceId != -1) {
            return BitmapManager.getInstance().getResourceTask(context, resourceId)
        }
        return BitmapManager.getInstance().getPathTask(path, cacheEnabled)
    }

    private fun createPixelBuffer(): PixelBuffer? {
        if (resourceId != -1) {
            return BitmapManager.getInstance().requestResource(context, resourceId)
        }
        return BitmapManager.getInstance().requestPath(path, cacheEnabled)
    }

    /**
     * Counterpart to createPixelBuffer, keyed the same way (context and resource id, or path and
     * cache flag). It is public, and doCancel also calls it.
     */
    fun releaseResources() {
        if (resourceId != -1) {
            BitmapManager.getInstance().releaseResource(context, resourceId)
        } else {
            BitmapManager.getInstance().releasePath(path, cacheEnabled)
        }
        pixelBuffer = null
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
