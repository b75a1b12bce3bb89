package yo.lib.gl.stage.landscape

import android.net.Uri
import app.event.Signal
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.res.landscape.builtin.info.NativeLandscapes
import rs.lib.mp.Flags
import rs.lib.mp.PlatformUtils
import rs.lib.mp.Task2
import rs.lib.mp.deferred.ScheduledTask
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.json.JsonValues
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

/**
 * Landscape properties
 */
class LandscapeInfo(val id: String) {
    /**
     * The accessors lock on this LandscapeInfo instance. apply(), requestDelta(), toString() and
     * the validate task use the same monitor.
     */
    @get:Synchronized
    @set:Synchronized
    var landscapeClass: Class<Landscape>? = null
    /**
     * The getter and setter are both synchronized. When Flags.extraFlag is off, the setter stores
     * any value without checks.
     */
    @get:Synchronized
    var localPath: String? = null
        @Synchronized set(value) {
            val isFile = value != null && value.startsWith(FILE_SCHEME_PREFIX)
            if (Flags.extraFlag && isFile) {
                throw IllegalArgumentException("path must NOT contain schema")
            }
            val isDocument = id.startsWith(CONTENT_SCHEME_PREFIX)
            if (Flags.extraFlag && isDocument) {
                throw IllegalArgumentException("Document landscapes do NOT have local path")
            }
            field = value
        }

    private var manifestOrNull: LandscapeManifest? = null
    /**
     * This throws until setManifest() has run. Callers that cannot be sure it has run should check
     * hasManifest() first.
     */
    val manifest: LandscapeManifest
        get() = manifestOrNull ?: throw UninitializedPropertyAccessException("lateinit property manifest has not been initialized")
    var serverInfo: ServerLandscapeInfo? = null
    /**
     * Each observable setter works the same way. An equal value is ignored. Otherwise the value is
     * stored and invalidateAll() is called, which marks the pending delta as fully changed and
     * schedules one later onChange dispatch.
     */
    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var timestamp
        : Long = 0
        set(timestamp) {
            if (field == timestamp) {
                return
            }
            field = timestamp
            invalidateAll()
        }
    var trialDaysCounter = 0
        set(trialDaysCounter) {
            if (field == trialDaysCounter) {
                return
            }
            field = trialDaysCounter
            invalidateAll()
        }

    var trialTimestamp: Long = 0
        set(trialTimestamp) {
            if (field == trialTimestamp) {
                return
            }
            field = trialTimestamp
            invalidateAll()
        }

    /**
     * This field has no custom setter. Changing it marks no delta and sends no change event.
     */
    var serverVersionCheckTimestamp: Long = 0
    var filesExpirationGmt: Long = 0

        set(filesExpirationGmt) {
            if (field == filesExpirationGmt) {
                return
            }
            field = filesExpirationGmt
            invalidateAll()
        }

    /**
     * Collects changes made between dispatches. Null means nothing is pending.
     */
    private var delta: LandscapeInfoDelta? = null
    @JvmField
    var onChange = Signal<Event>()
    /**
     * This is assigned in init rather than inline because it wraps validate, which is declared
     * further down.
     */
    private val validateAction: ScheduledTask
    /**
     * setManifest() needs an entry whose id is null to be present here. defaultView reads index 0.
     */
    val views = ArrayList<LandscapeViewInfo>()
    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var likeStatus = LikeStatus.DEFAULT
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    /**
     * This runs under the instance lock. It clears the delta field before dispatching. If a
     * listener changes a property during dispatch on the same thread, the reentrant lock lets it
     * through and a fresh delta is started for a later event, so the change is not merged into the
     * one being sent.
     */
    private val validate = object : Task2 {
        override fun run() {
            synchronized(this@LandscapeInfo) {
                // When nothing changed since the last dispatch, no event is sent.
                val delta = delta ?: return
                this@LandscapeInfo.delta = null
                onChange.dispatch(DeltaEvent(Event.Companion.change, delta))
            }
        }
    }

    init {

        if (id.startsWith(FILE_SCHEME_PREFIX)) {
            localPath = id.replace(FILE_SCHEME_PREFIX, "")
        } else if (id.startsWith(ASSETS_SCHEME_PREFIX)) {
            localPath = id.replace(ASSETS_SCHEME_PREFIX, "")
        }

        validateAction = ScheduledTask(validate, "Landscape.validate()", PlatformUtils.getSharedFactory())
    }

    @Synchronized
    fun apply() {
        // Forwards to the scheduled task's run2() while holding the instance lock.
        validateAction.run2()
    }

    fun disLike() {
        // If already disliked, nothing happens and no change is recorded.
        if (likeStatus === LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    /**
     * This is a linear scan that returns the first view whose id equals the argument. Passing null
     * finds the view that has a null id.
     */
    fun findViewById(id: String?): LandscapeViewInfo? {
        for (i in 0 until views.size) {
            val view = views[i]
            if (view.id == id) return view
        }
        return null
    }

    /**
     * Throws IndexOutOfBoundsException when views is empty.
     */
    @get:Synchronized
    val defaultView: LandscapeViewInfo
        get() = views[0]

    @Synchronized
    fun getOrientationInfo(orientation: Int /* Configuration.ORIENTATION_X */): OrientationInfo {
        // The values follow Android's Configuration constants: 1 is portrait and 2 is landscape.
        // Any other value throws.
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    val uri: Uri
        get() = Uri.parse(id)

    fun hasManifest(): Boolean {
        return manifestOrNull != null
    }

    fun invalidateAll() {
        // Marks everything as changed. Through requestDelta() it also makes sure the validate task
        // is scheduled.
        requestDelta().all = true
    }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    fun isLiked(): Boolean {
        return likeStatus === LikeStatus.LIKED
    }

    val isNative: Boolean
        get() = isNative(id)

    /**
     * Only these two ids count as premium.
     */
    val isPremium: Boolean
        get() = "com.yowindow.station" == id || "com.yowindow.ocean" == id

    fun like() {
        if (likeStatus === LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    /**
     * Changes made before the task runs share one delta, so several setter calls produce a single
     * DeltaEvent. The task is resumed even when a delta already existed.
     */
    @Synchronized
    fun requestDelta(): LandscapeInfoDelta {
        var d = delta
        if (d == null) {
            d = LandscapeInfoDelta(this)
            delta = d
        }
        validateAction.resume()
        return d
    }

    @Synchronized
    override fun toString(): String {
        // Orientation sections are added only when a transform is set. The manifest section is
        // added only after setManifest().
        var text = "id=$id, localPath=$localPath"
        if (portraitInfo.transform != null) {
            text += "\nportraitInfo...\n" + portraitInfo.toJsonString()
        }
        if (landscapeInfo.transform != null) {
            text += "\nlandscapeInfo...\n" + landscapeInfo.toJsonString()
        }
        if (manifestOrNull != null) {
            text += "\nmanifest...\n$manifest"
        }
        return text
    }

    /**
     * This method is not synchronized and records no delta. It merges manifest views into views by
     * id. Existing LandscapeViewInfo objects are kept and reused, new ids are appended, and views
     * missing from the manifest stay. For example, [null] with manifest ids "a" and "b" becomes
     * [null, a, b].
     */
    fun setManifest(manifest: LandscapeManifest) {
        manifestOrNull = manifest
        val serverViews = manifest.views
        val size = serverViews.size
        for (i in 0 until size) {
            val serverView = serverViews[i]
            val id = serverView.id
            var view = findViewById(id)
            if (view == null) {
                view = LandscapeViewInfo(this)
                view.id = id
                views.add(view)
            }
            view.manifest = serverView
        }
        // Throws IllegalStateException unless some view with a null id exists.
        checkNotNull(findViewById(null)).manifest = manifest.defaultView
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int /* Configuration.ORIENTATION_X */, value: OrientationInfo) {
        when (orientation) {
            1 -> portraitInfo = value
            2 -> landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null
        /**
         * Makes a deep copy: the transform is duplicated through the LandscapeTransform copy
         * constructor, not shared.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (transform != null) {
                result.transform = LandscapeTransform(transform!!)
            }
            return result
        }

        /**
         * Returns null when there is no transform. Otherwise it returns an object such as
         * {"scale":1.0,"pan":{"x":0.0,"y":0.0}}.
         */
        fun toJsonString(): String? {
            val dto = LinkedHashMap<String, JsonElement>()
            val transform = transform
            if (transform != null) {
                JsonValues.putDouble(dto, "scale", transform.scale.toDouble())
                val pan = LinkedHashMap<String, JsonElement>()
                JsonValues.putFloat(pan, "x", transform.pan.x)
                JsonValues.putFloat(pan, "y", transform.pan.y)
                JsonValues.putObject(dto, "pan", JsonObject(pan))
                return JsonValues.toJsonString(JsonObject(dto))
            }
            return null
        }

        companion object {
            /**
             * A null or empty string gives null. JSON that is not an object gives an
             * OrientationInfo with no transform. An object gets a transform where a missing scale
             * defaults to 1 and a missing pan (x, y) defaults to 0, so it reads back what
             * toJsonString() writes.
             */
            fun fromJsonStringOrNull(json: String?): OrientationInfo? {
                json ?: return null
                if (json == "") return null

                val element = JsonValues.parse(json)
                val result = OrientationInfo()

                val transform = LandscapeTransform()
                if (element !is JsonObject) return result


                result.transform = transform
                transform.scale = JsonValues.getFloatOr(element, "scale", 1f)
                val pan = JsonValues.getObject(element, "pan")
                if (pan != null) {
                    transform.pan.x = JsonValues.getFloatOr(pan, "x", 0f)
                    transform.pan.y = JsonValues.getFloatOr(pan, "y", 0f)
                }
                return result
            }
        }
    }

    enum class LikeStatus(val status: Int) {
        DEFAULT(0), LIKED(1), DISLIKED(-1);

        companion object {
            /**
             * For example, -1 gives DISLIKED. A status value no constant has makes checkNotNull
             * throw IllegalStateException.
             */
            fun fromInt(status: Int): LikeStatus {
                return checkNotNull(values().find { it.status == status })
            }
        }
    }

    companion object {
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val WATER_MASK_FILE_NAME = "water_mask.png"

        const val MIME_TYPE = "application/yowindow"
        const val FILE_EXTENSION = "yla"
        const val FILE_NAME_SUFFIX = ".yla"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"

        private const val CONTENT_SCHEME_PREFIX = "content://"
        const val FILE_SCHEME_PREFIX = "file://"
        const val ASSETS_SCHEME_PREFIX = "assets://"

        const val TYPE_PLUGIN = "plugin"
        const val TYPE_PICTURE = "picture"

        @JvmStatic
        fun buildLocalLandscapeId(landscapeFile: File): String {
            return FILE_SCHEME_PREFIX + landscapeFile.absolutePath
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith(ASSETS_SCHEME_PREFIX)
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith(CONTENT_SCHEME_PREFIX)
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith(FILE_SCHEME_PREFIX) || landscapeId.startsWith(ASSETS_SCHEME_PREFIX)
        }

        fun isNative(landscapeId: String): Boolean {
            // This is true only for ids contained in NativeLandscapes.
            return NativeLandscapes.contains(landscapeId)
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            // The comparison is case-sensitive, so "HTTP:" is not treated as remote.
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            var result = id
            if (result.indexOf(FILE_SCHEME_PREFIX) == 0) {
                result = result.substring(FILE_SCHEME_PREFIX.length)
            }
            if (result.indexOf(ASSETS_SCHEME_PREFIX) == 0) {
                result = result.substring(ASSETS_SCHEME_PREFIX.length)
            }
            return result
        }
    }
}
