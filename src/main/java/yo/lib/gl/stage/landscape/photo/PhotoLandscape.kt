/*
 * Loads a photo landscape from a URI as a chain of tasks, then hands the loaded manifest to the
 * views controller. doContributePreloadTask appends a 2000 ms timeout around a deferred task, and
 * the deferred task builds the main task. The main task may first delete stale local files and
 * then loads the manifest. When a remote landscape's manifest loads, its file expiry moves forward
 * and a server version check may start. When the deferred task succeeds, info, assetsDir and
 * isManifestLoaded are set; disposal cancels an unfinished preload task.
 */
package yo.lib.gl.stage.landscape.photo

import android.net.Uri

import java.io.File

import app.core.DebugLog
import app.core.SystemContext
import k.a.timeout.TimeoutTask
import storage.res.landscape.remote.paths.ShortIdCodec

import rs.lib.mp.deferred.ControllerRegistry
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask

class PhotoLandscape(var url: Uri?) : Landscape() {

    /**
     * Set by doContributePreloadTask, read by glAfterMainTaskFinish, and cancelled and cleared by
     * doDispose.
     */
    private var preloadTask: CompositeTask? = null
    private val viewsController = PhotoViewsController()
    var isManifestLoaded = false
        private set
    private val glAfterMainTaskFinish: Task2.FinishCallback
    private val onLandscapeManifestLoad: Task2.FinishCallback

    init {
        rootPart.add(viewsController)
        // Returns without changes when the load was cancelled or failed, when this landscape is
        // disposed, or when no info exists for the id (that case is reported). Only remote ids get
        // the expiry update and the version check before info and collection are applied.
        onLandscapeManifestLoad = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val loadTask = event.getTask() as LandscapeManifestLoadTask
                if (loadTask.isCancelled) {
                    return
                }
                if (loadTask.error != null) {
                    return
                }
                if (isDisposed) {
                    return
                }
                val info = LandscapeInfoCollection.get(loadTask.landscapeId)
                if (info == null) {
                    DebugLog.reportIllegalState("info is null", "myUrl=$url, loadTask.getLandscapeId()=${loadTask.landscapeId}")
                    return
                }
                var id = info.id ?: throw IllegalStateException("Required value was null.")
                if (!LandscapeInfo.isRemote(id)) return
                updateLandscapeFileTimestamp(info)
                startCheckVersionTaskIfRequired(info)

                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        // Runs after the deferred main task; on failure nothing is set, so isManifestLoaded stays
        // false and assetsDir is left as it was.
        glAfterMainTaskFinish = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!event.getTask().isSuccess) {
                    return
                }
                isManifestLoaded = true
                // Looks info up by the same url string key that createMainPreloadTask used for the
                // manifest load.
                this@PhotoLandscape.info = LandscapeInfoCollection.get(url.toString())
                val info = this@PhotoLandscape.info!!
                assetsDir = info.localPath
                viewsController.afterManifestPreload(preloadTask!!)
            }
        }
    }

    /**
     * The steps are added as "successive", so deletion, when present, finishes before the manifest
     * load starts.
     */
    private fun createMainPreloadTask(): CompositeTask {
        ControllerRegistry.getMainController().prepare()

        val mainTask = CompositeTask()
        mainTask.name = "PhotoLandscape.mainTask()"
        val urlString = url.toString()
        val landscapeInfo = LandscapeInfoCollection.get(urlString)
        // With a local directory, the flag is cleared only after a successful delete, so a failed
        // delete leaves it set for the next preload; without a directory there is nothing to
        // delete and it is cleared at once.
        if (landscapeInfo != null && landscapeInfo.isRedownloadPending) {
            // parseShortId throws when the url has fewer than two path segments.
            val shortId = parseShortId(urlString)
            if (File(ShortIdCodec.getLocalDirPath(shortId)).exists()) {
                val deleteLandscapeFilesTask = RemoveLandscapeFilesTask(urlString)

                mainTask.add(deleteLandscapeFilesTask, false, "successive")
                deleteLandscapeFilesTask.onFinishSignal.addOnceListener(object : EventListener<Event> {
                    override fun onEvent(value: Event?) {
                        if (deleteLandscapeFilesTask.isSuccess) {
                            landscapeInfo.isRedownloadPending = false
                            landscapeInfo.apply()
                            LandscapeInfoCollection.apply()
                        }
                    }
                })

            } else {
                landscapeInfo.isRedownloadPending = false
                landscapeInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }
        val loadTask: Task2 = LandscapeManifestLoadTask(url.toString())
        loadTask.onFinishCallback = onLandscapeManifestLoad
        mainTask.add(loadTask, false, "successive")
        return mainTask
    }

    /**
     * A check starts only for a remote id with a set timestamp more than 86,400,000 ms old. For
     * example, timestamp T and now T+90,000,000 start a check. An unset timestamp never does. The
     * timestamp is reset before starting, so further calls within a day do nothing.
     */
    private fun startCheckVersionTaskIfRequired(info: LandscapeInfo) {
        val id = info.id
        val now = Clock.now()
        val serverVersionCheckTimestamp = info.serverVersionCheckTimestamp
        // check remote landscape version if required
        if (LandscapeInfo.isRemote(id) && !Clock.isUnset(serverVersionCheckTimestamp) && now > serverVersionCheckTimestamp + 24 * 60 * 60 * 1000) {
            DebugLog.logDebug("CheckLandscapeServerVersion for $id")
            info.serverVersionCheckTimestamp = now
            CheckLandscapeServerVersionTask(id).start()
        }
    }

    /**
     * Logs the old expiry ("?" when unset), then sets it to now + 604,800,000 ms, which is seven
     * days.
     */
    private fun updateLandscapeFileTimestamp(info: LandscapeInfo) {
        val filesExpirationGmt = info.filesExpirationGmt
        val id = info.id
        DebugLog.logDebug("PhotoLandscape.onManifestLoad(), id=${id}, lastUsed=${if (Clock.isUnset(filesExpirationGmt)) "?" else Clock.formatDateTime(filesExpirationGmt) + " GMT"}")
        info.filesExpirationGmt = Clock.now() + 604800000L
    }

    /**
     * The main task is built lazily through the controller when the deferred task runs.
     * contentLoadTaskStart fires once on start. The name is assigned twice, and the later value is
     * the one kept.
     */
    override fun doContributePreloadTask(c: CompositeTask, yostage: YoStage) {
        val preloadTask = CompositeTask()
        val loadTask = DeferredTask(SystemContext.instance.controller, object : TaskBuilder {
            override fun build(): Task2 {
                return createMainPreloadTask()
            }
        })
        loadTask.onFinishCallback = glAfterMainTaskFinish
        preloadTask.add(loadTask)
        preloadTask.name = "PhotoLandscape.myLoadTask, uri=${url}"
        preloadTask.onStartSignal.addOnceListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                contentLoadTaskStart(preloadTask)
            }
        })

        c.add(TimeoutTask(2000, preloadTask), false, "successive")

        preloadTask.name = "PhotoLandscape.myPreloadTask, uri=$url"
        this.preloadTask = preloadTask
    }

    /**
     * Cancels only an unfinished task, and drops the reference before base disposal.
     */
    override fun doDispose() {
        val preloadTask = this.preloadTask
        if (preloadTask != null) {
            if (!preloadTask.isFinished) {
                preloadTask.cancel()
            }
            this.preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        viewsController.init()
    }

    companion object {

        @JvmStatic
        fun parseShortId(url: String): String {
            val uri = Uri.parse(url)
            return parseShortId(uri)
        }

        fun parseShortId(url: Uri): String {
            val pathSegments = url.pathSegments
            if (pathSegments.size < 2) throw RuntimeException("pathSegments.size() is less than 2, url: $url")
            return pathSegments[1]
        }
    }

    /**
     * Prefers the manifest name, then the url, then the default text.
     */
    override fun toString(): String {
        val info = info
        if (info != null) {
            if (info!!.manifest.name != null) {
                return info!!.manifest.name!!
            }
        }
        return if (url != null) {
            url.toString()
        } else {
            super.toString()
        }
    }
}
