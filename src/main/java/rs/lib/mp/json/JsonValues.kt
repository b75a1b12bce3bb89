package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads and writes values of kotlinx JSON trees. Getters take a path of keys joined by "/" and
 * answer null (or the given default) where the path or the value is missing. Setters write into
 * the mutable map behind a JSON object under construction.
 */
object JsonValues {
    private val pretty = Json { prettyPrint = true }

    @JvmStatic
    fun getByPath(json: JsonElement?, path: String): JsonElement? {
        var node: JsonElement? = json
        for (key in path.split('/')) {
            node = (node as? JsonObject)?.get(key) ?: return null
        }
        return if (node is JsonNull) null else node
    }

    @JvmStatic
    fun getObject(json: JsonElement?, path: String): JsonObject? = getByPath(json, path) as? JsonObject

    @JvmStatic
    fun getArray(json: JsonElement?, path: String): JsonArray? = getByPath(json, path) as? JsonArray

    private fun primitive(json: JsonElement?, path: String): String? = (getByPath(json, path) as? JsonPrimitive)?.content

    @JvmStatic
    fun getString(json: JsonElement?, path: String): String? = primitive(json, path)

    @JvmStatic
    fun getStringOr(json: JsonElement?, path: String, defaultValue: String?): String? = primitive(json, path) ?: defaultValue

    @JvmStatic
    fun getFloat(json: JsonElement?, path: String): Float = getFloatOr(json, path, Float.NaN)

    @JvmStatic
    fun getFloatOr(json: JsonElement?, path: String, defaultValue: Float): Float = primitive(json, path)?.toFloatOrNull() ?: defaultValue

    @JvmStatic
    fun getDouble(json: JsonElement?, path: String): Double = primitive(json, path)?.toDoubleOrNull() ?: Double.NaN

    @JvmStatic
    fun getIntOr(json: JsonElement?, path: String, defaultValue: Int): Int = primitive(json, path)?.toIntOrNull() ?: defaultValue

    @JvmStatic
    fun getBooleanOr(json: JsonElement?, path: String, defaultValue: Boolean): Boolean = primitive(json, path)?.toBooleanStrictOrNull() ?: defaultValue

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) == true

    @JvmStatic
    fun isNotEmpty(json: JsonElement?): Boolean = when (json) {
        is JsonObject -> json.isNotEmpty()
        is JsonArray -> json.isNotEmpty()
        null, JsonNull -> false
        else -> true
    }

    /**
     * A null value leaves the key out.
     */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        map[key] = JsonPrimitive(value)
    }

    /**
     * The default is not written, so readers with the same default get it back.
     */
    @JvmStatic
    fun putBooleanUnlessDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) {
        if (value == defaultValue) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) {
        putObject(map, key, value)
    }

    /**
     * The child map is put in the parent as an object that reads through to it, so what is written
     * into the child later is part of the parent.
     */
    @JvmStatic
    fun createChildObject(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val child = LinkedHashMap<String, JsonElement>()
        map[key] = JsonObject(child)
        return child
    }

    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun parseObject(text: String): JsonObject = parse(text) as JsonObject

    @JvmStatic
    fun parseObjectOrNull(text: String?): JsonObject? = if (text == null) null else try {
        parse(text) as? JsonObject
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun parseArray(text: String?): JsonArray? = if (text == null) null else parse(text) as? JsonArray

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = json?.toString() ?: "null"

    @JvmStatic
    fun formatJson(json: JsonElement): String = pretty.encodeToString(JsonElement.serializer(), json)
}
