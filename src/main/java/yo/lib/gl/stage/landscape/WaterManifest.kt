/*
 * Holds the parameters for one water surface in a landscape and fills them from JSON. readJson
 * reads the camera and reflection values and turns the color into RGBA floats. It then applies one
 * of three fixed presets chosen by the "type" string, and each preset converts camY from meters
 * into world units. computeProjection turns fov and horizonLevel into dirZ and angleX and divides
 * biasY by the height in place, so a second call divides biasY again. The code only ever adds
 * names such as "OCEAN" and "USE_REAL_REFLECTION" to defs.
 */
package yo.lib.gl.stage.landscape

import android.graphics.Color
import app.core.DebugLog
import app.color.ColorUtil
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.display.Rect2
import rs.lib.mp.json.JsonValues
import kotlin.math.atan
import kotlin.math.tan

class WaterManifest {
    enum class Type { NEAR, FAR, OCEAN }
    var normals: String="normal0.png"
    var angleX = 0f
    var angleZ =0f
    var fov = 90f
    var camY =0f
    var biasY =0f
    var dirZ =0f
    var fresnelF0 = 0.0f
    var opacity =0f
    var waveHeight =0f
    var lengthyReflections =0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 0f
    var waterSpeed =0f
    var waterSpeedLf = 0.07f
    var waveFrequencyX = 0.25f
    var waveFrequencyY = 0.25f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f
    var lfWindSpeed = 0.0f
    var windSpeed = 0.0f
    /** Amount of meters in one world unit. */var unitsToMeters = 1f
    /** RGBA, each component in 0..1 */lateinit var color: FloatArray
    var horizonLevel = 0.5f
    /**
     * NaN stays here whenever the JSON has no "flowDirectionDegrees".
     */
    var flowDirection = Float.NaN
    var reflectionPercent = 1f
    var useRealReflection = false
    var maskAabb: Rect2 = Rect2(0f, 0f, 1f, 1f)
    /**
     * LinkedHashSet keeps the names in the order they were added.
     */
    var defs: MutableSet<String> = LinkedHashSet()
    var type = Type.NEAR

    /**
     * color is lateinit, so cloning before readJson has assigned it throws. The copy gets its own
     * color array, defs set and mask values.
     */
    fun clone(): WaterManifest {
        val result = WaterManifest()
        result.normals = normals
        result.angleX = angleX
        result.angleZ = angleZ
        result.camY = camY
        result.biasY = biasY
        result.dirZ = dirZ
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.waveFrequencyX = waveFrequencyX
        result.waveFrequencyY = waveFrequencyY
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy
        result.lfWindSpeed = lfWindSpeed
        result.windSpeed = windSpeed
        result.unitsToMeters = unitsToMeters
        result.color = color.clone()
        result.maskAabb.copyFrom(maskAabb)
        result.defs = defs.toMutableSet()
        result.type = type
        return result
    }

    /** Derives the view direction from the field of view and the camera tilt from the horizon level. */
    fun computeProjection(height: Int) {
        // Half the field of view gives the focal distance. For fov 90, tan(45°) = 1, so dirZ = 1.
        // For fov 60, dirZ ≈ 1.732.
        var dirZ = 1f / tan(Math.toRadians(this.fov * 0.5).toFloat())
        this.dirZ = dirZ
        // Maps horizonLevel into -1..1 across the height and divides it by the focal distance. For
        // example, horizonLevel 450 with height 600 gives (1.5 − 1) / 1 = 0.5. atan(0.5) ≈ 26.57°,
        // so angleX ≈ −26.57.
        dirZ = (this.horizonLevel / height * 2 - 1) / dirZ
        this.angleX = Math.toDegrees((-atan(dirZ)).toDouble()).toFloat()
        this.biasY /= height.toFloat()
    }

    fun readJson(json: JsonElement) {

        // A null result makes the cast fail with an exception, so "type" is required.
        val type = JsonValues.getString(json, "type") as String

        this.fov = JsonValues.getFloatOr(json, "cameraFieldOfViewDegrees", 90f)
        this.horizonLevel = JsonValues.getFloatOr(json, "horizonLevel", 0.5f)
        this.camY = JsonValues.getFloatOr(json, "cameraAltitudeMeters", 2f)
        this.biasY = JsonValues.getFloatOr(json, "reflectionShift", 0f)
        this.flowDirection = JsonValues.getFloatOr(json, "flowDirectionDegrees", Float.NaN)
        this.reflectionPercent = JsonValues.getFloatOr(json, "reflectionPercent", 1f)
        // The 1E-6 tolerance means a value such as 0.9999995 still counts as full reflection and
        // adds no define.
        this.useRealReflection = reflectionPercent < 1f - 1E-6f
        if (this.useRealReflection) {
            this.defs.add("USE_REAL_REFLECTION")
        }
        val c = ColorUtil.parseColor(JsonValues.getString(json, "color") as String, 0)
        this.color = FloatArray(4)
        // Each channel from 0..255 becomes 0..1. For example, a red of 0x33 = 51 gives 0.2.
        this.color[0] = Color.red(c) / 255f
        this.color[1] = Color.green(c) / 255f
        this.color[2] = Color.blue(c) / 255f
        // Alpha is always 1, whatever alpha the parsed color has.
        this.color[3] = 1f

        when (type) {
            "ocean" -> {
                this.type = Type.OCEAN
                this.normals = "normal11.png"
                this.fresnelF0 = 0.1f
                this.opacity = 0.85f
                this.waveHeight = 0.24f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.0f
                this.smoothReflectionsMax = 10.0f
                this.waterSpeed = 0.01f
                this.lfWaveHeight = 0.65f
                this.lfWaveFrequency = 0.15f
                this.lfWaveChoppy = 0.4f
                this.lfWindSpeed = 1.2f
                this.waterSpeedLf = 0.07f
                this.windSpeed = 0.5f
                this.unitsToMeters = 7.5f
                // Converts the altitude from meters to world units. The default 2 m becomes about
                // 0.267 units here and 0.8 in the near preset.
                this.camY /= this.unitsToMeters
                this.defs.add("OCEAN")
            }
            "near" -> {
                this.type = Type.NEAR
                this.fresnelF0 = 0.0f
                this.opacity = 0.5f
                this.waveHeight = 0.05f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.5f
                this.smoothReflectionsMax = 4.5f
                this.waterSpeed = 0.008F
                this.lfWaveHeight = 0.4f
                this.lfWaveFrequency = 0.07f
                this.lfWaveChoppy = 0.4f
                this.lfWindSpeed = 0.7f
                this.waterSpeedLf = 0.07f
                this.windSpeed = 1f
                // This reads dirZ left by an earlier computeProjection, or 0 if none has run. dirZ
                // > 2.999 means a field of view below about 36.87°, since tan(18.43°) ≈ 1/3.
                this.normals = if (dirZ > 2.999f) "normal02.png" else "normal0.png"
                this.unitsToMeters = 2.5f
                this.camY /= this.unitsToMeters
            }
            "far" -> {
                this.type = Type.FAR
                this.normals = "normal1.png"
                this.fresnelF0 = 0.2f
                this.opacity = 0.8f
                this.waveHeight = 0.13f
                this.lengthyReflections = 1.0f
                this.smoothReflections = 1.0f
                this.smoothReflectionsMax = 10.0f
                this.waterSpeed = 0.005F
                this.lfWaveHeight = 0.4f
                this.lfWaveFrequency = 0.07f
                this.lfWaveChoppy = 0.59f
                this.lfWindSpeed = 0.9f
                this.waterSpeedLf = 0.07f
                this.windSpeed = 0.5f
                this.unitsToMeters = 7.5f
                this.camY /= this.unitsToMeters
            }
            else -> DebugLog.logSevere("Unknown water type: $type")
        }
    }

}
