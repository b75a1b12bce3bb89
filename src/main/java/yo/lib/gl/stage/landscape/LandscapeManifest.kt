/*
 * Holds a landscape's manifest data: its name, type, version numbers, pan limits, publishing flag,
 * optional portrait and landscape orientation info, and its views. readJson fills every field from
 * a JsonObject and rebuilds the views from the root object and an optional "views" array.
 * writeJson produces the matching JSON, which saveJson and serializeToString turn into text.
 * loadJson and deserialize are the entry points that parse text and hand the result to readJson.
 * Field accessors that touch name, type or orientation info are synchronized on the manifest.
 */
package yo.lib.gl.stage.landscape

import app.core.DebugLog
import app.gl.PointF2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONException
import rs.lib.mp.display.Point2
import rs.lib.mp.json.JsonValues
import rs.lib.mp.support.FileUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Landscape manifest: name, type, versions, orientation info and views, stored as JSON.
 */
class LandscapeManifest() {
    /**
     * Pivot and undisclosed size are late-initialized, so reading either before assignment throws.
     */
    class OrientationInfo : Cloneable {
        lateinit var pivot: Point2
        lateinit var undisclosedSize: PointF2

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        /**
         * Object.clone is shallow, so the copy shares the same pivot and undisclosedSize objects
         * as the original; null is returned only if cloning fails.
         */
        fun copy(): OrientationInfo? {
            return try {
                clone() as OrientationInfo
            } catch (e: CloneNotSupportedException) {
                null
            }
        }

        override fun equals(other: Any?): Boolean {
            if (other !is OrientationInfo) {
                return false
            }
            if (this === other) {
                return true
            }
            val dto = other as OrientationInfo
            // Coordinates are compared after rounding: pivots 9.6 and 10.4 both round to 10 and
            // count as equal.
            if (pivot.x.roundToInt() != dto.pivot.x.roundToInt()
            ) {
                return false
            }
            if (pivot.y.roundToInt() != dto.pivot.y.roundToInt()
            ) {
                return false
            }
            return if (undisclosedSize.y.roundToInt() != dto.undisclosedSize.y.roundToInt()
            ) false else undisclosedSize.x.roundToInt() == dto.undisclosedSize.x.roundToInt()
        }

        override fun hashCode(): Int {
            var result = pivot.hashCode()
            result = 31 * result + undisclosedSize.hashCode()
            return result
        }

        /**
         * Only the pivot is printed, not the undisclosed size.
         */
        override fun toString(): String {
            return String.format(Locale.US, "pivotX=%f, pivotY=%f", pivot.x, pivot.y)
        }
    }

    @get:Synchronized
    @set:Synchronized
    var name: String? = null

    private var portraitInfo: OrientationInfo? = null

    private var landscapeInfo: OrientationInfo? = null

    @get:Synchronized
    @set:Synchronized
    var type: String? = null
    var version = 1
        private set

    /**
     * JSON file format version.
     */
    var formatVersion = 2
        private set
    @JvmField
    var isPanDownAllowed = true
    /**
     * NaN means no pan limit was given; readJson uses NaN for a missing key as well.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN

    // drawableId is not serialized
    @JvmField
    var drawableId = -1
    var isPublishingAllowed = false

    /**
     * The list is never empty: the constructor adds a default view and readJson always adds one
     * before any extra views, and defaultView reads index 0.
     */
    val views = ArrayList<LandscapeViewManifest>()

    init {
        views.add(LandscapeViewManifest(this@LandscapeManifest))
    }

    private fun readOrientationJson(json: JsonObject, key: String): OrientationInfo? {
        // Returns null when the key is missing, or when an undisclosedSize object lacks a width.
        // Pivot coordinates are read as ints with 0 as the default, and width and height are
        // rounded to whole numbers.
        val oObject = JsonValues.getByPath(json, key) ?: return null
        val pivotJson: JsonElement? = JsonValues.getByPath(oObject, "pivot")
        val info: OrientationInfo = OrientationInfo()
        info.pivot = Point2(
            JsonValues.getIntOr(pivotJson, "x", 0).toFloat(),
            JsonValues.getIntOr(pivotJson, "y", 0).toFloat()
        )
        val sizeJson: JsonElement? = JsonValues.getByPath(oObject, KEY_UNDISCLOSED_SIZE)
        val size: PointF2 = PointF2()
        if (sizeJson != null && !JsonValues.hasKey(sizeJson, KEY_WIDTH)) {
            DebugLog.logStackTrace(KEY_WIDTH + " missing")
            DebugLog.analyticsAssert2(
                "LandscapeInfo, read undisclosed-width",
                "pivot.x=" + info.pivot.x
            )
            return null
        }
        size.x = JsonValues.getFloat(
            sizeJson,
            KEY_WIDTH
        ).roundToInt().toFloat()
        size.y = JsonValues.getFloat(
            sizeJson,
            KEY_HEIGHT
        ).roundToInt().toFloat()
        info.undisclosedSize = size
        return info
    }

    private fun writeOrientationJson(
      info: OrientationInfo,
      jo: MutableMap<String, JsonElement>,
      key: String
                                    ) {
        // The orientation and pivot objects are put into jo before the width check, so a NaN width
        // throws after jo has been partly written.
        val oObject = JsonValues.createChildObject(jo, key)
        val pivotJson = JsonValues.createChildObject(oObject, "pivot")
        // Coordinates are rounded before they are written: a pivot of (12.5, 3.4) is stored as
        // (13, 3).
        JsonValues.putInt(pivotJson, "x", info.pivot.x.roundToInt())
        JsonValues.putInt(pivotJson, "y", info.pivot.y.roundToInt())
        if (info.undisclosedSize.x.isNaN()) {
            val message = KEY_WIDTH + " missing"
            throw RuntimeException(message)
        }
        val sizeJson = JsonValues.createChildObject(oObject, KEY_UNDISCLOSED_SIZE)
        JsonValues.putInt(sizeJson, KEY_WIDTH, info.undisclosedSize.x.roundToInt())
        JsonValues.putInt(sizeJson, KEY_HEIGHT, info.undisclosedSize.y.roundToInt())
    }

    fun deserialize(serializedString: String) {
        val json: JsonObject
        json = try {
            JsonValues.parse(serializedString).jsonObject
        } catch (t: JSONException) {
            // On a JSONException the error is logged and the manifest keeps its current values.
            DebugLog.logThrowable(t)
            return
        }
        readJson(json)
    }

    val defaultView: LandscapeViewManifest
        get() = views[0]

    @Synchronized
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        // Orientation 1 means portrait and 2 means landscape; any other value throws
        // IllegalArgumentException.
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
        }
        throw IllegalArgumentException(
            "orientation="
                + orientation
        )
    }

    @Synchronized
    fun readJson(json: JsonObject) {
        var type = JsonValues.getString(json, "type")
        if (type == null) {
            // A missing type defaults to "picture".
            type = "picture"
        }
        this.isPublishingAllowed = JsonValues.getBooleanOr(json, "allowPublish", false)
        this.name = JsonValues.getStringOr(json, "name", null)
        this.type = type
        this.version = JsonValues.getIntOr(json, "version", 1)
        this.formatVersion = JsonValues.getIntOr(json, "formatVersion", 1)
        this.isPanDownAllowed = JsonValues.getBooleanOr(json, "panDown", true)
        this.yMinPan = JsonValues.getFloatOr(json, "yMinPan", Float.NaN)
        this.yMaxPan = JsonValues.getFloatOr(json, "yMaxPan", Float.NaN)
        this.portraitInfo = readOrientationJson(json, "portrait")
        this.landscapeInfo = readOrientationJson(json, "landscape")
        views.clear()
        // The default view reads its data from the root object; each element of "views" must be an
        // object, and that view gets its id before reading.
        val defaultViewInfo: LandscapeViewManifest = LandscapeViewManifest(this@LandscapeManifest)
        defaultViewInfo.readJson(json)
        views.add(defaultViewInfo)
        val viewsJson: JsonArray? = JsonValues.getArray(json, "views")
        if (viewsJson != null) {
            val n: Int = viewsJson.size
            for (i in 0 until n) {
                val viewJson = viewsJson[i].jsonObject
                val viewInfo: LandscapeViewManifest = LandscapeViewManifest(this@LandscapeManifest)
                viewInfo.setId(JsonValues.getString(viewJson, "id"))
                viewInfo.readJson(viewJson)
                views.add(viewInfo)
            }
        }
        if (views.size == 0) {
            throw IllegalStateException("myViews size is 0")
        }
    }

    /**
     * Sets landscape and portrait display mode parameters to null.
     */
    @Synchronized
    fun resetDisplayModeParams() {
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * Writes landscape manifest as JSON to the stream.
     */
    fun saveJson(outputStream: OutputStream) {
        // LinkedHashMap keeps the keys in the order writeJson puts them, and toByteArray encodes
        // the text as UTF-8.
        val json: MutableMap<String, JsonElement> = LinkedHashMap<String, JsonElement>()
        writeJson(json)
        val jsonText =
            JsonValues
              .toJsonString(
                JsonObject(json)
                  )
        outputStream.write(jsonText.toByteArray())
    }

    fun serializeToString(): String {
        val jo: MutableMap<String, JsonElement> = LinkedHashMap<String, JsonElement>()
        writeJson(jo)
        return JsonValues
          .toJsonString(
            JsonObject(jo)
                       )
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException(
                "orientation="
                    + orientation
            )
        }
    }

    @Synchronized
    override fun toString(): String {
        return String.format("name=%s, type=%s", name, type)
    }

    @Synchronized
    fun writeJson(jo: MutableMap<String, JsonElement>) {
        // A fixed placeholder is written under "id", and this class's readJson does not read a
        // top-level id.
        JsonValues.putString(
            jo,
            "id",
            "#missing-on-purpose"
            )
        // allowPublish is omitted when false, which matches the default used by readJson.
        JsonValues.putBooleanUnlessDefault(
            jo,
            "allowPublish",
            this.isPublishingAllowed,
            false
                                          )
        JsonValues.putInt(jo, "version", this.version)
        JsonValues.putInt(jo, "formatVersion", this.formatVersion)
        JsonValues.putString(jo, "type", this.type)
        JsonValues.putString(jo, "name", this.name)
        // panDown is omitted when true, matching the read default.
        JsonValues.putBooleanUnlessDefault(jo, "panDown", this.isPanDownAllowed, true)
        JsonValues.putFloat(jo, "yMinPan", this.yMinPan)
        JsonValues.putFloat(jo, "yMaxPan", this.yMaxPan)
        // Orientation objects are written only when they are set, so a manifest read back without
        // them gets null for that orientation.
        if (this.portraitInfo != null) {
            writeOrientationJson(portraitInfo!!, jo, "portrait")
        }
        if (this.landscapeInfo != null) {
            writeOrientationJson(landscapeInfo!!, jo, "landscape")
        }
        views[0].writeJson(jo)
    }

    companion object {
        /**
         * Format version of the new manifests.
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"

        /**
         * Loads landscape manifest from JSON.
         */
        @JvmStatic
        fun loadJson(stream: InputStream): LandscapeManifest {
            val text = stream.readBytes().decodeToString()
            // If the text does not parse to an object, the returned manifest keeps its defaults:
            // one default view and format version 2.
            val json = JsonValues.parseObjectOrNull(text)
            val manifest = LandscapeManifest()
            if (json != null) {
                manifest.readJson(json)
            }
            return manifest
        }
    }
}
