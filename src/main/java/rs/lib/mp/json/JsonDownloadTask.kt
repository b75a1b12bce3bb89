/*
 * Downloads a URL and parses the reply as JSON within the task framework. doStart creates a
 * DownloadTask, attaches a progress listener and a finish listener, and starts it. Progress is
 * forwarded as this task's progress. On finish, the text is parsed and checked for an error reply,
 * then passed to onLoaded, which by default ends the task. Every failure along the way ends the
 * task through errorFinish with an RsError. doFinish detaches the listeners and drops the loader.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import rs.lib.mp.RsError
import rs.lib.mp.download.DownloadFactory
import rs.lib.mp.download.DownloadTask
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

/**
 * Loads and parses JSON
 *
 */
open class JsonDownloadTask(val url: String) : Task2() {
    /**
     * doStart passes this to load, so setForceReload must be called before start to have any
     * effect.
     */
    private var forceReload: Boolean = false
    var jsonText: String? = null
        /**
         * Returns JSON text loaded. It is only kept when the extra flag is set.
         * Use jsonObject or jsonArray if possible.
         */
        private set
    /**
     * Parsed JSON, either an object or an array
     */
    var parsedJson: JsonElement? = null
        private set
    /**
     * This is null before start and after finish. doRetry clears it so that load builds a new
     * download.
     */
    protected var loader: DownloadTask? = null
        private set

    /**
     * The kotlinx jsonArray and jsonObject extensions throw if the parsed element is the other
     * kind, so read only the accessor that matches the expected shape.
     */
    val jsonArray: JsonArray?
        get() = parsedJson?.jsonArray

    val jsonObject: JsonObject?
        get() = parsedJson?.jsonObject

    init {
        name = "JsonDownloadTask, url=" + url
    }

    /**
     * Subclasses override this to consume parsedJson. An override must still end the task, for
     * example by calling done or super.
     */
    protected open fun onLoaded() {
        done()
    }

    override fun doStart() {
        load(forceReload)
    }

    override fun doFinish(e: TaskEvent) {
        val loader = loader
        if (loader != null) {
            unsubscribe(loader)
            this.loader = null
        }
    }

    /**
     * Clearing loader first makes load create and start a new download instead of resubscribing to
     * the old one.
     */
    override fun doRetry(force: Boolean) {
        loader = null
        load(force)
    }

    override fun doCancel() {
        val loader = loader
        if (loader != null) {
            loader.cancel()
        } else {
            // With no loader there is nothing to cancel, so the case is only recorded to
            // Crashlytics.
            Crashlytics.recordException(IllegalStateException("myLoader is null"))
        }
    }

    private val progressListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val event = e as TaskEvent
            progress(event.progress, event.total)
        }
    }

    private val finishListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // A cancelled task ignores a finish event that arrives late from its loader.
            if (isCancelled) return
            val error = (e as TaskEvent).getTask().error
            if (error != null) {
                errorFinish(error)
                return
            }
            val loader = loader ?: throw IllegalStateException("Required value was null.")
            // The loader's contentType is used as the text to parse. A null loader or a null
            // contentType throws instead of ending the task with an error.
            val response = loader.contentType ?: throw IllegalStateException("Required value was null.")
            parseJson(response)
        }

    }

    private fun subscribe(loader: DownloadTask) {
        loader.onProgressSignal.addListener(progressListener)
        loader.onFinishSignal.addListener(finishListener)
    }

    @Suppress("BooleanMethodIsAlwaysInverted")
    private fun extractError(json: JsonObject?): RsError? {
        if (json == null) {
            throw RuntimeException("json is null, url=$url")
        }
        // Two error shapes are recognised. A "result" of "failure" keeps the whole JSON as the
        // internal message, and an "error" object supplies its "$t" string as the internal
        // message. Any other object yields null.
        var result = JsonValues.getString(json, "result")
        if (result != null && result == "failure") {
            result = LocaleStrings.translate("Update error")
            val error = RsError("error", result)
            error.setInternalMessage(JsonValues.toJsonString(json))
            return error
        }
        val errorObject = JsonValues.getObject(json, "error") ?: return null

        var text = JsonValues.getString(errorObject, "\$t")
        result = LocaleStrings.translate("Update error")
        val error = RsError("error", result)
        error.setInternalMessage(text)
        return error
    }

    private fun unsubscribe(loader: DownloadTask) {
        loader.onProgressSignal.removeListener(progressListener)
        loader.onFinishSignal.removeListener(finishListener)
    }

    private fun load(force: Boolean) {
        PlatformUtils.getSharedFactory().prepare()
        // An existing loader is only resubscribed, not started again.
        if (loader != null) {
            loader?.let { subscribe(it) }
        } else {
            val loader = DownloadFactory.instance.createTask(url)
            loader.setManual(force)
            loader.setStack("JsonDownloadTask.name=$name")
            loader.setException(constructionStack)
            subscribe(loader)
            loader.start()
            this.loader = loader
        }
    }

    private fun parseJson(response: String) {
        if (Flags.extraFlag) jsonText = response
        val json: JsonElement?
        try {
            json = JsonValues.parse(response)
            this.parsedJson = json
        } catch (e: SerializationException) {
            errorFinish(RsError("loadError", LocaleStrings.translate("Error"), e.message))
            return
        } catch (e: IllegalStateException) {
            errorFinish(RsError("loadError", LocaleStrings.translate("Error"), e.message))
            return
        }
        if (json == null) {
            errorFinish(RsError("loadError", LocaleStrings.translate("Error"), "json is null"))
            return
        }
        // Only objects are checked for an error reply, so a top-level array goes straight to
        // onLoaded.
        if (json is JsonObject) {
            val error = extractError(json)
            if (error != null) {
                errorFinish(error)
                return
            }
        }
        onLoaded()
    }

    fun setForceReload(value: Boolean) {
        forceReload = value
    }

}
