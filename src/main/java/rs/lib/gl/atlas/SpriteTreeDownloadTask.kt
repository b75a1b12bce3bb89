/*
 * Downloads a versioned sprite-tree zip, then loads the extracted .bin on the renderer's thread
 * and hands the result to spriteTree. On init the outer task adds a DeferredTask on the system
 * controller, which builds a LoadTask. LoadTask either waits on a FilePurgeManager timeout before
 * downloading or downloads at once. After a successful download it adds a disk-load step deferred
 * onto the renderer's thread controller. A retry swaps in a fresh deferred step that carries the
 * retry flag. With Flags.extraFlag set, a static map keyed by zip URL tracks the running task so
 * that parallel loads of the same file get reported.
 */
package rs.lib.gl.atlas

import app.core.DebugLog
import app.core.SystemContext
import app.download.FilePurgeManager
import app.gl.GlRenderer
import java.io.File
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import app.event.Signal
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

/**
 * Downloads a sprite tree zip and then loads the sprite tree from its extracted bin file.
 */
class SpriteTreeDownloadTask(
    val fileName: String,
    private val version: Int,
    renderer: GlRenderer,
    private val dir: File,
    serverDirUrl: String
) : RenderTask(renderer) {

    companion object {
        /**
         * Entries are added in doInit and removed in doFinish, both only when Flags.extraFlag is
         * set.
         */
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }

    /**
     * Passed to the download options, and used as the fallback directory when the .bin file is not
     * in dir.
     */
    var cacheFile: File? = null
    /**
     * The current deferred step. doRetry refuses to run while it is running, and doFinish cancels
     * it when the outer task was cancelled.
     */
    private var mainTask: DeferredTask? = null
    @JvmField
    val resultSignal = Signal<Any?>()
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null
    private val zipUrl: String

    init {
        DebugLog.logDebug("SpriteTreeDownloadTask(), serverDir=$serverDirUrl, fileName=$fileName")
        renderer.threadController.prepare()
        // For example, fileName "trees" with version 3 gives "trees_3.zip", and zipUrl becomes
        // serverDirUrl + "/trees_3.zip".
        val zipName = "${fileName}_${version}.zip"
        zipUrl = "${serverDirUrl}/$zipName"
        name = "SpriteTreeDownloadTask(), zipName=$zipName"
        if (Flags.extraFlag) {
            // Kept so that a later duplicate task can attach this creation stack to its report.
            // renderer.stage must be non-null here.
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage).name
        }
        userCanRetryAfterError = true
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        DebugLog.logDebug("SpriteTreeDownloadTask.doFinish(), zipUrl=$zipUrl")
        if (Flags.extraFlag) {
            pendingTasks.remove(zipUrl)
        }
        // Carries the outer cancellation down to the deferred step while it is still running.
        if (isCancelled) {
            if (mainTask?.isRunning == true) {
                DebugLog.logDebug("Before mainThreadTask.cancel()")
                mainTask!!.cancel()
            }
        }
        mainTask = null
    }

    override fun doInit() {
        val s = checkNotNull(renderer.stage)
        DebugLog.logDebug("SpriteTreeDownloadTask.doInit(), zipUrl=$zipUrl, stage.name=${s.name}")
        if (Flags.extraFlag) {
            this.creationStack = RuntimeException()
            this.stageName = s.name
            val pendingTask = pendingTasks[zipUrl]
            // Duplicates count only for the same renderer hash. The report is recorded, the task
            // goes on, and it replaces the map entry.
            if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
                val crashlytics = Crashlytics.Companion
                crashlytics.setString("stageName", stageName)
                crashlytics.setString("zipUrl", zipUrl)
                crashlytics.setBool("pending.finished", pendingTask.isFinished)
                crashlytics.setBool("pending.cancelled()", pendingTask.isCancelled)
                crashlytics.setString("pending.error", "" + pendingTask.error)
                crashlytics.setInt("renderer.hash", renderer.hashCode())
                crashlytics.setInt("pending.renderer.hash", pendingTask.renderer.hashCode())
                val pendingCreationStack = pendingTask.creationStack
                if (pendingCreationStack != null) {
                    crashlytics.setString("pending.stack", Log2.stackTraceWithCauses(pendingCreationStack, true))
                }
                crashlytics.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingTasks[zipUrl] = this
        }
        val mainThreadTask = DeferredTask(SystemContext.getInstance().controller, LoadTaskFactory())
        mainThreadTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        mainThreadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Carries cancellation up: if the inner step is cancelled while the outer task is
                // not, the outer task cancels itself.
                if (!this@SpriteTreeDownloadTask.isCancelled && mainThreadTask.isCancelled) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        this.add(mainThreadTask)
        mainTask = mainThreadTask
    }

    private inner class LoadTaskFactory : TaskBuilder {
        var retry = false
        override fun build(): Task2 = LoadTask(retry)
    }

    override fun doRetry(retry: Boolean) {
        // Clears the previous error before rebuilding the step. The new LoadTask passes retry on
        // to the download options.
        error = null
        if (mainTask?.isRunning == true) throw IllegalStateException("mainThreadTask is running.")
        val builder = LoadTaskFactory()
        builder.retry = retry
        val mainThreadTask = DeferredTask(SystemContext.getInstance().controller, builder)
        mainThreadTask.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        this.add(mainThreadTask)
        mainTask = mainThreadTask
    }

    override fun toString(): String = "${super.toString()}, zipUrl=$zipUrl"

    private inner class LoadTask(private val retry: Boolean) : CompositeTask() {

        private val listener: Task2.FinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // The cast holds because this listener is attached only to the
                // SpriteTreeBinDownloadTask in addDownloadTask.
                val downloadTask = event.task as SpriteTreeBinDownloadTask
                DebugLog.logDebug("downloadTask.isSuccess()=${downloadTask.isSuccess}")
                if (!downloadTask.isSuccess) return

                // For example, dir "/d" gives "/d/trees_3". The loader gets the path without an
                // extension, and the .bin file is checked separately.
                val path = "${dir.path}/${fileName}_${version}"
                val binFile = File("$path.bin")

                var loadPath = path
                val cacheDir = cacheFile
                // The cache directory is tried only when the primary .bin is missing. If neither
                // file exists, the missing path is recorded and the task fails with a translated
                // error.
                if (cacheDir != null && !binFile.exists()) {
                    loadPath = "${cacheDir.path}/${fileName}_${version}"
                    val cacheBinFile = File("$loadPath.bin")
                    if (!cacheBinFile.exists()) {
                        val crashlytics = Crashlytics.Companion
                        crashlytics.setString("filePath", loadPath)
                        crashlytics.recordException(IllegalStateException("SpriteTree bin file missing even in cache"))
                        errorFinish(RsError("error", LocaleStrings.translate("Error")))
                        return
                    }
                }
                // Fails instead of scheduling work onto a disposed renderer's thread.
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "Error"))
                    return
                }
                val threadController = renderer.threadController
                DebugLog.logDebug("before diskLoadTask = new ThreadSwitchTask()")
                val task = DeferredTask(threadController, object : TaskBuilder {
                    override fun build(): Task2 = SpriteTreeDiskLoadTask(renderer, loadPath, false)
                })
                this@LoadTask.add(task)
                // Kept so that doFinish can read the loaded tree from its targetTask.
                diskLoadTask = task
            }
        }

        private var diskLoadTask: DeferredTask? = null

        private fun addDownloadTask() {
            FilePurgeManager.instance.addTask(this)
            val downloadTask = SpriteTreeBinDownloadTask(fileName, version, zipUrl, dir)
            downloadTask.options().cacheFile = cacheFile
            downloadTask.options().retry = retry
            downloadTask.onFinishCallback = listener
            this.add(downloadTask)
        }

        private fun startDownloadStep() {
            addDownloadTask()
        }

        private fun findCachedTask(): Task2? {
            // createTimeout may return null. When it does not, the timeout runs first and its
            // finish callback starts the download.
            val task = FilePurgeManager.instance.createTimeout()
            if (task != null) {
                task.onFinishCallback = object : Task2.FinishCallback {
                    override fun onFinish(event: TaskEvent) {
                        startDownloadStep()
                    }
                }
                return task
            }
            return null
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            if (isSuccess) {
                // checkNotNull throws if success is reached without a disk-load step having been
                // added.
                val task = checkNotNull(diskLoadTask).targetTask as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = task.spriteTree
            }
            diskLoadTask = null
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            val timeout = findCachedTask()
            if (timeout != null) {
                this.add(timeout)
                return
            }
            addDownloadTask()
        }

        override fun doStart() {
            DebugLog.logDebug("SpriteTreeDownloadTask.doStart()")
            super.doStart()
            // Dispatches null on resultSignal once the composite has started.
            resultSignal.dispatch(null)
        }
    }
}
