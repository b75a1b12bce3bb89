/*
 * Performs one HTTP download of url into dir through AndroidNetworking, shared by any number of
 * FileDownloadClientTask objects. bindClient must run before start, because url and dir are
 * lateinit and every later step reads them. doStart registers with DownloadTaskRegistry and
 * finishes at once if the file already exists in dir or fallbackDir. Otherwise startDownload
 * writes to a temporary .download file and renames it on success. Progress becomes a 0-100
 * percentage, failures become RsError codes, doFinish unregisters and tears down the request, and
 * doRetry restarts the transfer after an error.
 */
package app.download

import android.net.Uri
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import java.io.File
import app.core.DebugLog
import app.core.SystemContext
import rs.lib.mp.Analytics2
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.download.DownloadsMonitor
import rs.lib.mp.download.HttpClientHolder
import rs.lib.mp.download.InternetAccessLock
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import kotlin.math.roundToInt

open class FileDownloadMasterTask : Task2() {
    lateinit var url: String
    lateinit var dir: File
    var fallbackDir: File? = null
    var resultFile: File? = null
    /**
     * When true, the request carries a "manual: true" header. On retry, doRetry passes its retry
     * argument instead.
     */
    var manual = false

    /**
     * Stack captured at construction, reported when two tasks for one URL meet while
     * Flags.extraFlag is set.
     */
    private val createTrace = Exception()

    init {
        SystemContext.instance.controller.prepare()
        setUserCanRetryAfterError(true)
    }

    /**
     * Copies url and dir from the client and names the task. It must precede start, or the first
     * lateinit read throws UninitializedPropertyAccessException.
     */
    fun bindClient(clientTask: FileDownloadClientTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=" + url
    }

    /**
     * Checks if the file is already loaded and sets resultFile.
     */
    protected open fun checkExistingFile(): Boolean {
        // dir is checked before fallbackDir, so a copy in both resolves to dir. For example, url
        // .../tiles/b.png looks for dir/b.png, then fallbackDir/b.png.
        val urlName = Uri.parse(url).lastPathSegment?:throw IllegalStateException("Required value was null.")
        val file = File(dir, urlName)
        if (file.exists()) {
            resultFile = file
            return true
        }
        fallbackDir?.let {
            val fallbackFile = File(it, urlName)
            if (fallbackFile.exists()) {
                resultFile = fallbackFile
                return true
            }
        }
        return false
    }


    /**
     * Hook called after a successful rename; the default just finishes the task.
     */
    protected open fun completeDownload() {
        done()
    }

    override fun doRetry(retry: Boolean) {
        SystemContext.instance.controller.prepare()
        // Clears the previous failure before the new attempt.
        error = null
        retryDownload(retry)
    }

    override fun doStart() {
        SystemContext.instance.controller.prepare()
        // Registered before the existing-file check, so the registry also sees tasks that finish
        // at once.
        DownloadTaskRegistry.getInstance().onDownloadStarted(this)
        if (checkExistingFile()) {
            done()
            return
        }

        // Tracking that runs only under the flag. The companion map holds one task per URL across
        // all instances; finding another task there is reported with both creation traces, and
        // then this task replaces it.
        if (Flags.extraFlag) {
            val pendingTask = pendingTasksByUrl[url]
            if (pendingTask != null) {
                DebugLog.analyticsAssert2(
                    "BETA. FileDownloadMasterTask.doStart(), file is already being downloaded",
                    """
                        url=$url, createTrace...
                        ${Log2.stackTraceToString(createTrace)}, pendingTask.createTrace...
                        ${Log2.stackTraceToString(pendingTask.createTrace)}
                        """.trimIndent()
                )
            }
            pendingTasksByUrl[url] = this
        }

        startDownload(manual)
    }



    /**
     * Runs on any finish. It unregisters the task, drops the map entry and cancels and destroys
     * any live request, detaching its progress listener first.
     */
    override fun doFinish(e: TaskEvent) {
        DownloadTaskRegistry.getInstance().onDownloadFinished(this)
        if (Flags.extraFlag) {
            pendingTasksByUrl.remove(url)
        }
        downloadRequest?.let {
            it.setDownloadProgressListener(null)
            it.cancel(true)
            it.destroy()
            downloadRequest = null
        }
    }


    /**
     * A request still held here is only logged as severe; a new request is then built.
     */
    protected open fun retryDownload(manual: Boolean) {
        if (downloadRequest != null) {
            DebugLog.logSevere("doRetryDownload(), downloadRequest != null")
        }
        startDownload(manual)
    }

    /**
     * The current network request. It is nulled on error, on rename failure and in doFinish.
     */
    private var downloadRequest: ANRequest<*>? = null


    protected fun startDownload(manual: Boolean) {
        // The directory is created on demand. The transfer goes to <name>.download beside the
        // target, and that file is deleted first so each attempt starts without a partial file.
        dir.mkdirs()
        val fileName = Uri.parse(url).lastPathSegment?:throw IllegalStateException("Required value was null.")
        val file = File(dir, fileName)
        val file2 = File(dir, "${file.name}.download")
        file2.delete()
        val params: MutableMap<String, String> = HashMap()
        params["name"] = file.name
        Analytics2.logEvent("download_file", params)
        DebugLog.logDebug("download_file, path=" + file.path)
        DownloadsMonitor.notifyStart(
            url, constructionStack, getName(), manual)
        // With the internet lock active, the task fails with code internetAccessLocked before any
        // request is built. Analytics and DownloadsMonitor have already logged the start by then.
        if (InternetAccessLock.isLocked()) {
            val message = LocaleStrings.translate("Update error")
            val error = RsError("internetAccessLocked", message)
            error.setInternalMessage("InternetLock activated")
            errorFinish(error)
            return
        }
        val builder = AndroidNetworking.download(url, file2.getParent(), file2.name)

        // The URL serves as this request's library tag.
        builder.setTag(url)

        builder.setOkHttpClient(HttpClientHolder.getClient())
        builder.doNotCacheResponse()
        builder.setPriority(Priority.MEDIUM)
        if (manual) {
            builder.addHeaders("manual", "true")
        }
        val downloadRequest = builder.build()
        this.downloadRequest = downloadRequest

        downloadRequest.setDownloadProgressListener(object : DownloadProgressListener {

            override fun onProgress(loaded: Long, total: Long) {
                // Unknown or zero totals are skipped, which avoids a division by zero. For
                // example, 512 of 2048 bytes gives 25.0, reported as 25 of 100.
                if (total <= 0) return
                if (this@FileDownloadMasterTask.isFinished) return
                val lproj = loaded * 100f / total
                this@FileDownloadMasterTask.progress(lproj.roundToInt(), 100)
            }
        })

        downloadRequest.startDownload(object : DownloadListener {
            override fun onError(error: ANError) {
                downloadRequest.setDownloadProgressListener(null)
                DebugLog.logDebug("onDownloadError(), error=$error, uri=$url")
                var message: String = LocaleStrings.translate("Network error")
                val code: String
                // Only the library's connectionError detail maps to noConnection with its own
                // message; every other failure becomes loadError with the generic network message.
                if ("connectionError" == error.errorDetail) {
                    code = "noConnection"
                    message = LocaleStrings.translate("No connection")
                } else {
                    code = "loadError"
                }
                val rsError = RsError(code,  error, message)
                rsError.setInternalMessage("url=" + url)
                this@FileDownloadMasterTask.downloadRequest = null
                this@FileDownloadMasterTask.errorFinish(rsError)
            }

            override fun onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null)
                DebugLog.logDebug("onDownloadComplete(), uri=$url")
                // A cancelled task returns without renaming the temporary file or finishing.
                if (this@FileDownloadMasterTask.isCancelled) {
                    return
                }
                // resultFile is set even when the rename fails, although the task then ends with
                // an error.
                val done = file2.renameTo(file)
                this@FileDownloadMasterTask.resultFile = file
                if (done) {
                    this@FileDownloadMasterTask.completeDownload()
                } else {
                    this@FileDownloadMasterTask.logWithArgs("downloadFile: ERROR renaming %s to %s", file2.absolutePath, file.absolutePath)
                    this@FileDownloadMasterTask.downloadRequest = null
                    this@FileDownloadMasterTask.errorFinish(RsError("error", LocaleStrings.translate("Error"), "Error saving download file"))
                }
            }
        })
    }


    protected fun logWithArgs(message: String, vararg args: Any?) {
        var text = message
        // Formatting happens only when arguments are given, so a message containing % with no args
        // is logged as written.
        if (args.size > 0) {
            text = String.format(message, *args)
        }
        DebugLog.logTagged("FileDownloadMasterTask", super.toString() + "::" + text)
        super.log(text)
    }

    override fun toString(): String {
        var resource = url
        if (url.endsWith(".png") || url.endsWith(".jpg")) {
            val i = url.lastIndexOf("/") + 1
            resource = url.substring(i)
        }
        return "${super.toString()}, resource=$resource"
    }


    /**
     * Lets FileDownloadClientTask obtain new masters; DefaultMasterTaskFactory is the default.
     */
    interface MasterTaskFactory {
        fun create(): FileDownloadMasterTask
    }

    companion object {
        /**
         * Shared by all instances and used only when Flags.extraFlag is set; keyed by URL.
         */
        private val pendingTasksByUrl = HashMap<String, FileDownloadMasterTask>()
    }
}
