/*
 * Keeps the in-memory landscape info collection and the local landscape table in step.
 * readFromDatabase first registers the built-in landscapes, then merges every stored row into the
 * collection, creating an entry for any id not yet present. Once startModelListening has added the
 * listener, each collection change marked as a full change for an id snapshots that id's info into
 * a LandscapeParcel and writes it on a background task. Because the listener is added only by
 * startModelListening, calling it after readFromDatabase keeps the puts made while loading from
 * reaching this class's listener.
 */
package yo.lib.model.landscape

import android.annotation.SuppressLint
import app.core.DebugLog
import app.landscape.Landscape2
import app.res.landscape.builtin.info.NativeLandscapes
import app.res.db.local.access.DatabaseHolder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.json.JsonValues
import rs.lib.mp.support.BackgroundTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta
import yo.lib.gl.stage.landscape.LandscapeInfoDelta
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

class LandscapeRepository {
    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }

    /**
     * Gathers the ids whose delta list holds at least one entry with all set; ids with only
     * partial deltas are not written. A key with a null list is reported to Crashlytics and
     * skipped. For example, deltas {a: [partial, all], b: [partial]} give {a}, and an empty result
     * writes nothing.
     */
    private val onLandscapeCollectionChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val deltas = ((value as DeltaEvent).delta as LandscapeInfoCollectionDelta).map
            val changedIds = HashSet<String>()
            for (key in deltas.keys) {
                val list = deltas[key]
                if (list == null) {
                    Crashlytics.recordException(IllegalStateException("deltas missing"))
                    continue
                }
                for (i in list.indices) {
                    val deltaInfo = list[i] as LandscapeInfoDelta
                    if (deltaInfo.all) {
                        changedIds.add(key)
                        break
                    }
                }
            }
            if (changedIds.isEmpty()) return
            handleCollectionChange(changedIds)
        }
    }

    private fun addNativeLandscapes() {
        val landscapes = NativeLandscapes.descriptors()
        val count = landscapes.count()
        for(i in 0 until count) {
            val info = NativeLandscapes.createInfo("landscape", landscapes[i])
            // The village2 built-in entry is registered only when verbose logging is on.
            if (info.id == "com.yowindow.village2" && !Flags.verboseLogEnabled) continue
            LandscapeInfoCollection.put(info)
        }
    }

    // The database write runs in a background task
    private fun handleCollectionChange(ids: Set<String>) {
        DebugLog.logFormattedTagged(LOG_TAG, "handleLandscapeChange: count=%d", ids.size)
        // Parcels are built on the calling thread before the task starts, so the write stores the
        // field values from this moment. checkNotNull throws if a changed id is no longer in the
        // collection.
        val landscapes = ids.map { LandscapeParcel(checkNotNull(LandscapeInfoCollection.get(it))) }
        object : BackgroundTask<Any?>() {
            override fun doRun() {
                val queries = DatabaseHolder.getDatabase().landscapeQueries
                // All parcels are inserted in a single transaction, one insert per changed id.
                queries.transaction {
                    for (parcel in landscapes) {
                        queries.insert(
                            parcel.id,
                            parcel.isNew,
                            parcel.isNotified,
                            parcel.likeStatus,
                            parcel.isRedownloadPending,
                            parcel.timestamp,
                            parcel.portraitJson,
                            parcel.landscapeJson,
                            parcel.filesExpirationGmt,
                            parcel.trialDaysCounter,
                            parcel.isTrialDayNotificationPending,
                            parcel.trialTimestamp,
                            parcel.serverJson,
                            parcel.viewsJson
                        )
                    }
                }
            }
        }.start()
    }


    private fun readInfo(info: LandscapeInfo, landscape: Landscape2) {
        // The table stores flags as Long, where any nonzero value means true; a null timestamp
        // becomes 0.
        info.isNew = landscape.isNew != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(landscape.likeStatus.toInt())
        info.isRedownloadPending = landscape.isReloadPending != 0L
        info.timestamp = landscape.timestamp ?: 0
        info.trialTimestamp = landscape.trialTimestamp
        // Slot 1 takes the portrait JSON and slot 2 the landscape JSON; a null parse result leaves
        // that slot untouched.
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(landscape.portraitInfo)?.let { info.setOrientationInfo(1, it) }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(landscape.landscapeInfo)?.let { info.setOrientationInfo(2, it) }
        info.filesExpirationGmt = landscape.filesExpirationGmt
        info.trialDaysCounter = landscape.trialDaysCounter.toInt()
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(landscape.serverJson)
        // If viewsJson does not parse to an array, the method returns here, after all other fields
        // are set. Each view is matched by its "id": a known view is updated in place and an
        // unknown one is appended.
        for (jv in JsonValues.parseArray(landscape.viewsJson) ?: return) {
            var view = info.findViewById(JsonValues.getString(jv, "id"))
            if (view == null) {
                view = LandscapeViewInfo(info)
                info.views.add(view)
            }
            view.readJson(jv as JsonObject)
        }
    }

    /**
     * The select runs synchronously on the calling thread, and the elapsed time is logged with the
     * record count.
     */
    @SuppressLint("WrongThread")
    fun readFromDatabase() {
        addNativeLandscapes()
        val t0 = System.currentTimeMillis()
        val landscapes = DatabaseHolder.getDatabase().landscapeQueries.selectAll().executeAsList()
        landscapes.forEach {
            val landscape = it
            val landscapeId: String = landscape.landscapeId
            var info = LandscapeInfoCollection.get(landscapeId)
            if (info == null) {
                info = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(info)
            }
            readInfo(info, landscape)
        }
        DebugLog.logFormattedTagged(LOG_TAG, "readFromDatabase: %d records in %d ms", landscapes.size, System.currentTimeMillis() - t0)
    }

    fun removeLandscape(landscapeId: String) {
        // Only the database row is deleted; the entry in LandscapeInfoCollection stays.
        DatabaseHolder.getDatabase().landscapeQueries.delete(landscapeId)
        DebugLog.logFormattedTagged(LOG_TAG, "removeLandscape: %s removed", landscapeId)
    }

    fun startModelListening() {
        LandscapeInfoCollection.onChange.addListener(onLandscapeCollectionChange)
    }


    /**
     * Flattens a LandscapeInfo into the column values that insert takes, with booleans as 1 or 0.
     * isTrialDayNotificationPending stays 0 because nothing in this class assigns it.
     */
    internal class LandscapeParcel(info: LandscapeInfo) {
        val id: String = checkNotNull(info.id)
        val isNew: Long = if (info.isNew) 1L else 0L
        val isNotified: Long = if (info.isNotified) 1L else 0
        val likeStatus: Long = info.likeStatus.status.toLong()
        val isRedownloadPending: Long = if (info.isRedownloadPending) 1L else 0
        val timestamp: Long = info.timestamp
        val trialTimestamp: Long = info.trialTimestamp
        var isTrialDayNotificationPending: Long = 0
            private set
        val portraitJson: String? = info.getOrientationInfo(1).toJsonString()
        val landscapeJson: String? = info.getOrientationInfo(2).toJsonString()
        val filesExpirationGmt: Long = info.filesExpirationGmt
        val trialDaysCounter: Long = info.trialDaysCounter.toLong()
        val serverJson: String? = info.serverInfo?.toJsonString()
        val viewsJson: String

        /**
         * Each view writes into a fresh insertion-ordered map, so the key order follows writeJson.
         * With no views, the result is an empty JSON array.
         */
        init {
            val views = ArrayList<JsonObject>()
            for (view in info.views) {
                val jsonObject = LinkedHashMap<String, JsonElement>()
                view.writeJson(jsonObject)
                views.add(JsonObject(jsonObject))
            }
            viewsJson = JsonValues.toJsonString(JsonArray(views))
        }
    }
}
