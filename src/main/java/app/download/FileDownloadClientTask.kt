/*
 * Downloads a URL into a directory on behalf of one caller while sharing the actual transfer.
 * doStart reuses a pending FileDownloadMasterTask for the URL from DownloadTaskRegistry, or builds
 * one through taskFactory. Three listeners then relay the master's progress, errors and finish
 * into this task, and doFinish detaches them. The master's directory must equal dir, or doStart
 * fails a check.
 */
package app.download

import android.net.Uri
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.deferred.ControllerRegistry
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.util.CommonUtils

open class FileDownloadClientTask(
    @JvmField val url: String,
    @JvmField val dir: File,
    private val taskFactory: FileDownloadMasterTask.MasterTaskFactory = DefaultMasterTaskFactory
): Task2() {
    /**
     * Copied from the master only on a successful finish; the file may sit in fallbackDir rather
     * than dir.
     */
    var resultFile: File? = null
    var masterTask: FileDownloadMasterTask? = null
        private set
    var resultUri: Uri? = null
        private set
    /**
     * Becomes the master's manual flag, but only when this client creates the master; a joined
     * master keeps its own flag.
     */
    @JvmField
    var retryEnabled = false
    @JvmField
    var fallbackDir: File? = null

    init {
        ControllerRegistry.getMainController().prepare()
    }

    private val progressListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Progress is forwarded as the master's own units over its total units.
            val masterTask = masterTask ?: throw IllegalStateException("Required value was null.")
            progress(masterTask.getUnits(), masterTask.getTotalUnits())
        }
    }

    private val errorListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            retranslateOnError(event as TaskEvent)
        }
    }

    private val finishListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val masterTask = masterTask ?: throw IllegalStateException("Required value was null.")
            // If the master was cancelled, this client is cancelled. If the master failed, this
            // client finishes with that error. Otherwise the client takes the result file and
            // completes.
            if (masterTask.isCancelled) {
                cancel()
            } else {
                val error: RsError? = masterTask.getError()
                if (error != null) {
                    errorFinish(error)
                } else {
                    resultFile = masterTask.resultFile
                    done()
                }
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        val masterTask = masterTask
        if (masterTask != null) {
            masterTask.onProgressSignal.removeListener(progressListener)
            masterTask.onErrorSignal.removeListener(errorListener)
            masterTask.onFinishSignal.removeListener(finishListener)
        }
    }

    override fun doStart() {
        ControllerRegistry.getMainController().prepare()
        val uri = Uri.parse(url)
        // The URL must have a last path segment, which becomes the file name.
        val fileName = uri.lastPathSegment?:throw IllegalStateException("Required value was null.")
        resultUri = Uri.parse("file://" + File(dir, fileName).absolutePath)
        var masterTask: FileDownloadMasterTask? = DownloadTaskRegistry.getInstance().findPendingTask(url)
        this.masterTask = masterTask
        if (masterTask == null) {
            masterTask = taskFactory.create()
            masterTask.bindClient(this)
            masterTask.fallbackDir = fallbackDir
            this.masterTask = masterTask
            masterTask.manual = retryEnabled
        } else {
            // When joining a master that already failed, its stored error event is replayed to
            // this client at once, so the client sees the failure.
            val error1: RsError? = masterTask.error
            if (error1 != null) {
                val errorEvent = masterTask.errorEvent
                    ?: throw IllegalStateException("errorEvent is null, error=${getError()}, task=$masterTask")
                retranslateOnError(errorEvent)
            } else {
                // A master that already finished without an error cannot be joined.
                check(!masterTask.isFinished) {
                    "masterTask is finished, url=" + masterTask.url
                }
            }
        }

        // Both sides must point at the same directory, or resultUri would name a different file
        // than the master writes.
        check(
            CommonUtils.safeEquals(
                masterTask.dir.absolutePath,
                dir.absolutePath
            )
        ) {
            "cache paths mismatch, uri=$url, dir=${dir}, masterTask.dir=${masterTask.dir}"
        }

        masterTask.onProgressSignal.addListener(progressListener)
        masterTask.onErrorSignal.addListener(errorListener)
        masterTask.onFinishSignal.addListener(finishListener)
        // A joined master may already be running, so start is only called when it is not.
        if (!masterTask.isRunning) {
            masterTask.start()
        }
    }
}
