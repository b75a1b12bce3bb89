/*
 * Keeps a process-wide map of LandscapeInfo objects by id and listens to each stored info's change
 * signal. Before initComplete, put only registers infos. After it, each put or info change is
 * added to one pending LandscapeInfoCollectionDelta through requestDelta, which also resumes the
 * scheduled validate task. validate then applies every stored info, dispatches the pending delta
 * on onChange and clears it, so changes arriving between passes reach listeners together.
 */
package yo.lib.gl.stage.landscape

import android.text.TextUtils
import app.core.DebugLog
import app.core.SystemContext
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import rs.lib.mp.Task2
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal

object LandscapeInfoCollection {
    private val infoMap = HashMap<String, LandscapeInfo>()
    private var delta: LandscapeInfoCollectionDelta? = null
    /**
     * validate runs through this task; requestDelta resumes it only when it starts a new delta,
     * and validate returns at once unless the task reports that it is running.
     */
    private val validateAction = ScheduledTask(Task2 { validate() }, "LandscapeInfoCollection.validate()", PlatformUtils.getSharedFactory())
    private var debugInfoMapIterating = false
    var isInitialized = false
    var onChange = Signal<Event>()

    private val onInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Each event is assumed to be a DeltaEvent carrying a LandscapeInfoDelta; anything
            // else fails with ClassCastException.
            val delta = (value as DeltaEvent).delta as LandscapeInfoDelta
            val id = checkNotNull(delta.info.id)
            if (isInitialized) {
                // The delta is updated in a task posted to the shared factory rather than inside
                // the listener, and changes made before initialization are dropped.
                PlatformUtils.getSharedFactory().post { requestDelta().put(id, delta) }
            }
        }
    }

    @JvmStatic
    fun apply(): Unit {
        SystemContext.getInstance().controller.prepare()
        validateAction.run2()
    }

    @Synchronized
    private fun applyInvalidInfos(): Unit {
        SystemContext.getInstance().controller.prepare()
        // Each id is looked up again inside the loop, and apply is called on every stored info,
        // not only on changed ones.
        for (id in infoMap.keys) {
            checkNotNull(infoMap[id]).apply()
        }
        debugInfoMapIterating = false
    }

    @JvmStatic
    operator fun contains(info: LandscapeInfo): Boolean {
        return infoMap[info.id] != null
    }

    @JvmStatic
    @Synchronized
    operator fun get(landscapeId: String): LandscapeInfo? {
        return infoMap[landscapeId]
    }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo?): Unit {
        if (isInitialized) {
            SystemContext.getInstance().controller.prepare()
        }
        if (info == null) {
            DebugLog.logSevere("LandscapeInfoCollection.put(), info missing")
            return
        }
        val landscapeId = checkNotNull(info.id)
        if (TextUtils.isEmpty(landscapeId)) {
            throw RuntimeException("landscapeId can't be null")
        }
        // The "#temp" id is rejected with IllegalStateException.
        check(landscapeId != "#temp")

        // Duplicate ids are rejected only when Flags.extraFlag is set; otherwise the new info
        // replaces the existing entry.
        if (Flags.extraFlag && infoMap.containsKey(landscapeId)) {
            throw RuntimeException("Info collection already has item for $landscapeId")
        }
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        infoMap[landscapeId] = info
        info.onChange.addListener(onInfoChange)
        if (isInitialized) {
            requestDelta().put(landscapeId, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String): Unit {
        SystemContext.getInstance().controller.prepare()
        check (!debugInfoMapIterating) { "Info map iterating" }
        // Throws if the id is not stored, and removal adds nothing to the pending delta.
        checkNotNull(infoMap.remove(landscapeId)).onChange.removeListener(onInfoChange)
    }

    private fun validate(): Unit {
        PlatformUtils.getSharedFactory().prepare()
        if (!validateAction.isRunning()) {
            return
        }
        applyInvalidInfos()
        // The field is cleared before dispatch, so a listener that calls requestDelta while
        // handling the event starts a fresh delta instead of changing the one being delivered.
        val delta = this.delta
        if (delta != null) {
            this.delta = null
            val e = DeltaEvent(Event.Companion.change, delta)
            onChange.dispatch(e)
        }
    }

    fun has(landscapeId: String?): Boolean {
        if (landscapeId == null) {
            throw RuntimeException("landscapeId can't be null")
        }
        return infoMap.containsKey(landscapeId)
    }

    fun initComplete(): Unit {
        check (!isInitialized) { "already initialized" }
        isInitialized = true
        // Any delta collected before this point is discarded, so infos put before initialization
        // are never reported on onChange.
        delta = null
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoCollectionDelta {
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoCollectionDelta()
            validateAction.resume()
            this.delta = delta
        }
        return delta
    }
}
