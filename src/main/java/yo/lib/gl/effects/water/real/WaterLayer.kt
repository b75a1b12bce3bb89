/*
 * WaterLayer draws an animated water surface over a landscape: it turns the landscape's water
 * manifest, the weather and the sky into shader uniforms, then draws one quad limited to the water
 * mask. doInit fills the parameter arrays from the manifest and builds the shaders, textures and a
 * shared frame buffer. reflectSky runs on stage add, sky change and play change, and after GL
 * setup; it copies sun or moon position, wind, fog and colours into those arrays, and setWindSpeed
 * derives the wave shape from the wind. Each doRender advances time and wind offset, runs the
 * interactive passes and the geo-wave pass into offscreen textures through the one fbo, then binds
 * everything and draws. currentManifest is a clone that wind, sky and shader flags write into,
 * while manifest keeps the base values that the derived values are recomputed from.
 */
package yo.lib.gl.effects.water.real

import android.graphics.Color
import android.opengl.GLES20
import app.core.DebugLog
import app.gl.Callback2
import app.gl.GlDisplayObject
import app.gl.Texture
import yo.lib.gl.utils.Color4
import yo.lib.gl.utils.FrameBuffer
import yo.lib.gl.utils.GlShader
import yo.lib.gl.utils.GlTexture
import yo.lib.gl.utils.Quad
import yo.lib.gl.utils.Vec2
import yo.lib.gl.utils.Vec4
import yo.lib.gl.utils.WaveMath
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import rs.lib.mp.AppContext
import rs.lib.mp.Log2
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rect2
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.DeltaEvent
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.WaterManifest
import yo.lib.gl.stage.model.AirModel
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.sky.model.SkyModel

class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    var showDeepWater: Boolean = false
        set(value) {
            field = value
            // recompileShaders returns at once until doInit has created currentManifest, so a flag
            // set earlier is only stored and is applied when doInit compiles the shaders.
            recompileShaders()
        }
    var soundController: OceanSoundController? = null
        set(value) {
            field = value
            // Sound starts only if the landscape is playing and the layer is already on a stage;
            // doStageAdded and doStageRemoved handle later changes.
            value?.let{ value.setPlay(landscapeView.isPlay && stage != null) }
        }

    private var isInitialized: Boolean = false
    var timeStart: Long = 0
    var isRiver: Boolean = false
    /**
     * Cloned from manifest in doInit. setWindSpeed, reflectSky and recompileShaders overwrite its
     * colour, speeds, frequencies and defs, while reading base values from manifest, so repeated
     * calls don't compound.
     */
    private lateinit var currentManifest: WaterManifest
    private lateinit var shader: GlShader
    private lateinit var geoWavesShader: GlShader
    private lateinit var fogParams2: FloatArray // 0: units in 1 meter, 1: sun spread, 2: inverted horizon y, 3: visibility fraction
    /**
     * camY, angleX, angleZ and biasY from the manifest, uploaded unchanged as "params".
     */
    private lateinit var params: FloatArray
    private lateinit var params2: FloatArray // 0: dirZ, 1: fresnel F0, 2: wave height, 3: opacity
    /**
     * Slots are lengthyReflections, smoothReflections, low-frequency wave height and
     * lfWaveFrequency; setWindSpeed rewrites slots 0 to 3 from the wind.
     */
    private lateinit var params3: FloatArray
    /**
     * Slots are lfWaveChoppy, reflectionPercent, waveFrequencyX and waveFrequencyY; setWindSpeed
     * rewrites slots 0, 2 and 3.
     */
    private lateinit var params4: FloatArray
    private lateinit var params5: FloatArray // ocean wave shaping, derived from the wind speed
    private lateinit var quad: Quad
    private lateinit var resolution: FloatArray // 0, 1: renderer size, 2, 3: land size
    /**
     * 64 animation frames; updateGeoWavesData walks through them twice for each unit of time.x,
     * because it multiplies by geoWaveResolution (128).
     */
    private val numGeoTextures: Int = 64
    private val geoWaveResolution: Int = 128
    /**
     * Entries stay null until the task queued by loadGeoWavesAnimationData runs; binding skips
     * null frames, and doRender zeroes the low-frequency height while frame 0 is missing.
     */
    internal var geoWavesAnimation: Array<GlTexture?> = arrayOfNulls(numGeoTextures)
    private var fogParams: FloatArray = floatArrayOf(1.toFloat(), 1.toFloat(), 1.toFloat(), 0f) // 0: color.r, 1: color.g, 2: color.b, 3: fog density
    private var sunParams: FloatArray = floatArrayOf(0f, 0f, 0f, 0f) // 0: x, 1: inverted y, 2: radius, 3: intensity
    private var sunColor: FloatArray = floatArrayOf(1.toFloat(), 1.toFloat(), 1.toFloat(), 1.toFloat())
    private var ambientColor: Vec4 = Vec4(1.toFloat())
    /**
     * Accumulated wave scroll: xy is the high-frequency offset and zw the low-frequency one,
     * wrapped in doRender to mod 27 and mod 1.
     */
    var windOffset: Vec4 = Vec4()
    /**
     * Must be assigned before doInit, because doInit and reflectSky use its render texture and
     * clear colour without a check.
     */
    lateinit var screenTextureObject: Callback2
    /**
     * x is the low-frequency phase and y the main phase; doRender keeps both in [0, 1) by removing
     * the integer part.
     */
    var time: Vec2 = Vec2()
    private var uvRatio: Vec2 = Vec2()
    var waterMaskTexture: Texture? = null
    /**
     * Set only through setSize; doRender uses it for uvRatio and for the on-screen radius of the
     * layer.
     */
    private var width: Float = 0.toFloat()
    private var height: Float = 0.toFloat()
    private var windSpeedNorm: Float = 0.toFloat()
    /**
     * Unit scroll direction. For rivers doInit fixes it from flowDirection and setWindDirection
     * then leaves it alone.
     */
    var windDir: Vec2 = Vec2(1.toFloat(), 0.toFloat())
    internal var ripple: GlTexture? = null
    /**
     * Advances only while the landscape plays, unlike the wall-clock timeStart; the spring shader
     * receives it as "time".
     */
    private var globalTime: Float = 0.toFloat()
    private var lastTimeSec: Float = 0.toFloat()
    private lateinit var interactiveShaders: Array<GlShader>
    private lateinit var interactiveData: Array<GlTexture>
    private lateinit var rippleDummy: GlTexture
    private lateinit var geoWavesData: GlTexture
    private lateinit var foam: GlTexture
    /**
     * Shared scratch point: doMotion stores the pointer position here and reflectSky overwrites it
     * with the sun or moon position.
     */
    private val tempPoint = Point2()
    private lateinit var fbo: FrameBuffer
    var showSSS: Boolean = true
        set(value) {field = value; recompileShaders() }
    var showBeach: Boolean = true
        set(value) {field = value; recompileShaders() }
    var showLocalFoam: Boolean = true
        set(value) {field = value; recompileShaders() }
    var showGlobalFoam: Boolean = true
        set(value) {field = value; recompileShaders() }
    var showFoamShadow: Boolean = true
        set(value) { field = value; recompileShaders() }
    val manifest: WaterManifest
        get() = landscapeView.info.manifest.water ?: throw IllegalStateException("Required value was null.")
    val skyModel: SkyModel
        get() = landscapeView.skyModel
    val stageModel: YoStageModel
        get() = skyModel.stageModel

    init {
        name = "waterLayer"
        // Gives the layer a size and hit rect before the real size arrives; interactive = true
        // lets doMotion receive pointer events.
        setSize(200f, 200f)
        interactive = true
    }

    override fun doStageAdded() {
        skyModel.onChange.add(::onSkyChange)
        // Both subscriptions are removed in doStageRemoved with the same function references.
        landscapeView.landscape.onPlayChange.add(::onLandscapePlayChange)
        soundController?.setPlay(landscapeView.isPlay)
        // Has no effect before GL setup because reflectSky checks isGlInitialized; doInit calls it
        // again later.
        reflectSky()
    }

    override fun doMotion(e: RsEvent) {
        tempPoint.setXY(e.localX, e.localY)
        // Marks the event handled after storing the local pointer position.
        e.isHandled = true
    }


    override fun doStageRemoved() {
        soundController?.setPlay(false)
        skyModel.onChange.remove(::onSkyChange)
        landscapeView.landscape.onPlayChange.remove(::onLandscapePlayChange)
    }

    private fun onLandscapePlayChange(e: Any?) {
        val playing = landscapeView.landscape.isPlay
        soundController?.setPlay(playing)
        // Sound follows play at once, but the sky is reflected only after GL setup, since
        // reflectSky writes into arrays that doInit creates.
        if (!isGlInitialized) return
        reflectSky()
    }


    private fun onSkyChange(e: DeltaEvent) {
        reflectSky()
    }

    private fun reflectSky() {
        if (!isGlInitialized){
            return
        }
        // Sun strength fades with cloud cover squared: overcast 0.5 gives (0.5)^2 = 0.25, which
        // scales both sunParams[3] and sunColor[3].
        val alpha = (1 - stageModel.weather.sky.getOvercastLevel()).pow(2f)

        var horizonY = landscapeView.globalHorizonLevel
        skyModel.getSunPointInsideStage(tempPoint)
        var sunDiameterGlobal = 0f
        var sunColor = 0xffffff
        var shineOcclusion = 0f
        // The sun is used while its local y is less than the horizon level plus one and a half sun
        // diameters. Otherwise the moon point and size are used with white colour and zero
        // occlusion, so sunParams[3] becomes 0.
        if (globalToLocal(tempPoint, tempPoint).y < landscapeView.info.manifest.horizonLevel + skyModel.sunDiameter / 2f * 3f) {
            // Read again because globalToLocal wrote local coordinates into tempPoint, while the
            // occlusion test and sunParams need stage coordinates.
            skyModel.getSunPointInsideStage(tempPoint)
            sunDiameterGlobal = skyModel.sunDiameter * skyModel.scale / 2f
            sunColor = skyModel.sunColor
            shineOcclusion = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, sunDiameterGlobal)
        }
        else {
            skyModel.getMoonPointInsideStage(tempPoint)
            sunDiameterGlobal = skyModel.moonDiameter * skyModel.scale / 2f
        }

        val weather = stageModel.weather.wind
        var v = weather.speed.value
        // A NaN or infinite wind speed or direction is skipped, so the last valid wave settings
        // stay in place.
        if (!v.isInfinite() && !v.isNaN()) {
            setWindSpeed(weather.speed.value)
        }

        v = weather.direction.value
        if (!v.isInfinite() && !v.isNaN()) {
            setWindDirection(weather.direction.value)
        }

        // 1 when the light source is on the horizon, falling to 0 at 4/3 of sunDiameterGlobal
        // away. Example: diameter 40 and distance 20 give r = 1 - 0.5 × 0.75 = 0.625, so the
        // spread s = sqrt(0.625) × 40 ≈ 31.6.
        val r = max(1 - abs(tempPoint.y - horizonY) / sunDiameterGlobal * 0.75f, 0f)

        // sun spread
        val s = sqrt(r) * sunDiameterGlobal

        val fogMinDistance = 5f
        // fogMinDistance goes in as setFog's second argument, which multiplies the fog density.
        setFog(stageModel.air.visibilityM, fogMinDistance)
        setFogColor(stageModel.air.color)

        fogParams2[1] = s
        fogParams2[2] = localToGlobal(Point2(0f, manifest.horizonLevel)).y
        // Flips the horizon into GL's bottom-up window coordinates: height 1000 and y 400 give
        // 599. sunParams[1] uses the same flip.
        fogParams2[2] = renderer.height - fogParams2[2] - 1

        val ambient = Color4(stageModel.light.ambientLightColor)
        val airColor = Color4(stageModel.air.color)

        // Water tint is manifest colour × ambient light × 0.4 plus air colour × 0.24. Only rgb is
        // written; setWindSpeed owns the alpha slot.
        val r_color = Color4(manifest.color)
                .mul(ambient)
                .scale(0.39999998f)
                .add(airColor.scale(0.24000001f))
        currentManifest.color[0] = r_color.get(0)
        currentManifest.color[1] = r_color.get(1)
        currentManifest.color[2] = r_color.get(2)

        // sun
        sunParams[0] = tempPoint.x
        sunParams[1] = renderer.height - tempPoint.y - 1
        sunParams[2] = sunDiameterGlobal
        sunParams[3] = shineOcclusion * alpha

        // Channels come from the packed int and become 0..1; in the moon case sunColor stays
        // 0xffffff, which gives white.
        this.sunColor[0] = Color.red(sunColor) / 255f
        this.sunColor[1] = Color.green(sunColor) / 255f
        this.sunColor[2] = Color.blue(sunColor) / 255f
        this.sunColor[3] = alpha

        // ambient
        ambientColor = Vec4(ambient, 1f)
        // The clear colour of the screen texture follows the air colour, with 0xff000000 added to
        // it as a Long.
        screenTextureObject.setClearColor(stageModel.air.color + 0xff000000L)
    }

    override fun doDispose() {
        // GL objects exist only after doInit, so they are released only then; the sound controller
        // is disposed in every case.
        if (isGlInitialized) {
            shader.dispose()
            geoWavesShader.dispose()
            fbo.dispose()
            ripple?.dispose()
            rippleDummy.dispose()
            for (i in 0 until numGeoTextures) geoWavesAnimation[i]?.dispose()
            geoWavesData.dispose()
            foam.dispose()
        }
        soundController?.dispose()
        super.doDispose()
    }

    override fun doRender(transform: FloatArray) {
        // Draws nothing once the screen texture that the water samples has been disposed.
        if (screenTextureObject.isDisposed) return

        val play = landscapeView.landscape.isPlay
        val timeMs = System.currentTimeMillis() - timeStart
        val timeSec = timeMs / 1000f

        // While paused, deltaTime is 0, so time, wind offset and globalTime freeze. lastTimeSec
        // still follows the clock, so resuming doesn't cause a jump.
        val deltaTime = if (play) timeSec - lastTimeSec else 0f
        lastTimeSec = timeSec
        globalTime += deltaTime

        uvRatio.data[0] = width / renderer.width
        // A 1000×500 layer on a 1000×2000 renderer gives uvRatio (1, 1000·500/(2000·1000)) = (1,
        // 0.25).
        uvRatio.data[1] = renderer.width * height / (renderer.height * width)
        val angle = Vec4.rotation(manifest.angleX)

        // advance time
        time.data[0] += currentManifest.waterSpeedLf * deltaTime
        time.data[1] += currentManifest.waterSpeed * deltaTime

        // keep only the fractional part
        time.data[0] -= floor(time.data[0])
        time.data[1] -= floor(time.data[1])

        // Take into account river flow direction and speed
        val speedAdjust = if (isRiver) 0.1f / manifest.unitsToMeters else 0f
        val v1 = windDir.scale((currentManifest.windSpeed + speedAdjust) * deltaTime)
        val v2 = windDir.scale(deltaTime * (currentManifest.lfWindSpeed + speedAdjust))
        val v3 = windOffset.add(Vec4(v1, v2))

        this.windOffset = v3
        // Wrapping keeps the accumulated offsets bounded. Kotlin's % keeps the sign of the
        // dividend, so negative offsets stay in (-27, 0] or (-1, 0].
        this.windOffset.data[0] = this.windOffset.data[0] % 27f
        this.windOffset.data[1] = this.windOffset.data[1] % 27f
        this.windOffset.data[2] = this.windOffset.data[2] % 1f
        this.windOffset.data[3] = this.windOffset.data[3] % 1f

        // scale and offset of the layer on screen, passed to the shader as "touch"
        val waterPartRadius = width * 0.5f
        // transform[0] is the horizontal scale; a layer spanning the whole clip width has
        // half-width × scale = 1, so xc = 1.
        val xc = 1f / (waterPartRadius * transform[0])
        // The max keeps the divisor positive when xc is 1; the (1 - xc) factor then makes xo 0.
        val xo = ((-transform[12] - 1f) / max(2f / xc - 2f, 0.00000001f) * 2f - 1f) * (1f - xc) * 0.5f
        val yo = transform[13] * 0.5f + 0.5f - uvRatio.data[1] / xc

        // Blending and scissoring are off so the offscreen passes overwrite their targets
        // completely; scissoring is turned back on before the main draw.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        updateInteractiveWater()
        // A copy, so zeroing the low-frequency height while animation frames are missing never
        // changes the stored params3 that setWindSpeed maintains.
        val params3 = this.params3.clone()
        if (geoWavesAnimation[0] == null) {
            params3[2] = 0.0f
        }

        updateGeoWavesData(params3)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)

        // Must come first: every setUniform call below applies to the program in use.
        shader.use()
        shader.setUniformMatrix4("uMVMatrix", transform, 1)
        shader.setUniform4("resolution", resolution, 1)
        shader.setUniform3("touch", floatArrayOf(xo, -xc * yo, xc), 1)
        shader.setUniform2("uv_ratio", uvRatio.data, 1)
        shader.setUniform4("params", params, 1)
        shader.setUniform4("params2", params2, 1)
        shader.setUniform4("params3", params3, 1)
        shader.setUniform4("params4", params4, 1)
        // Only ocean water receives params5, matching setWindSpeed, which fills it only for
        // oceans.
        if (manifest.type == WaterManifest.Type.OCEAN) shader.setUniform4("params5", params5, 1)
        shader.setUniform4("color", currentManifest.color, 1)
        shader.setUniformMatrix2("rotation", angle.data, 1)
        shader.setUniform4("offset", windOffset.data, 1)
        shader.setUniform4("fog_params", fogParams, 1)
        shader.setUniform4("fog_params2", fogParams2, 1)
        shader.setUniform4("sun_params", sunParams, 1)
        shader.setUniform4("sun_color", sunColor, 1)
        shader.setUniform4("ambient", ambientColor.data, 1)
        shader.setUniform2("time", time.data, 1)

        // screenTexture
        screenTextureObject.renderTexture.setMipMapGenerated(false)
        bindBaseTexture(screenTextureObject.renderTexture, 2, 0)

        // maskTexture
        waterMaskTexture?.let { bindBaseTexture(it, 1, 1) }

        // rippleTexture
        (ripple ?: rippleDummy).bind(2)

        // Holds the geo-wave result that updateGeoWavesData rendered earlier in this same frame.
        geoWavesData.bind(3)

        // localFoamTexture
        foam.bind(4)

        // Normals written by the third interactive pass this frame.
        interactiveData[2].bind(5)

        // mask bounds in uv units, then mapped to clip space for the quad
        val ar = uvRatio.data[1] / xc
        // The surface spans x 0..1 and y 0..ar. Mask x bounds are scaled directly, while y bounds
        // are flipped as 1 - value and shifted by yo. With ar 0.5, yo 0 and maskAabb.top 0.2, the
        // second component is 0.8 × 0.5 = 0.4.
        val surfaceRect1 = Vec4(0f, 0f, 1f, ar)
        val surfaceRect2 = surfaceRect1.get(0) + (surfaceRect1.get(2) - surfaceRect1.get(0)) * manifest.maskAabb.left
        val surfaceRect3 = surfaceRect1.get(1) + (surfaceRect1.get(3) - surfaceRect1.get(1)) * (1f - manifest.maskAabb.top) + yo
        val surfaceRect4 = surfaceRect1.get(0) + (surfaceRect1.get(2) - surfaceRect1.get(0)) * manifest.maskAabb.right
        val surfaceRect5 = surfaceRect1.get(1) + (surfaceRect1.get(3) - surfaceRect1.get(1)) * (1f - manifest.maskAabb.bottom) + yo

        val maskBoundsWorld = Vec4(surfaceRect2, surfaceRect3, surfaceRect4, surfaceRect5) // left bottom right top
        // Maps 0..1 to clip space -1..1; 0.4 becomes -0.2.
        val maskBoundsScreen = maskBoundsWorld.scale(2f).sub(1f)
        // The final draw is alpha-blended over the scene using the alpha that the water shader
        // writes.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val maskQuad = Rect2(
                maskBoundsScreen.get(0),
                maskBoundsScreen.get(1),
                maskBoundsScreen.get(2) - maskBoundsScreen.get(0),
                maskBoundsScreen.get(3) - maskBoundsScreen.get(1)
        )
        val maskUvs = Rect2(
                maskBoundsWorld.get(0),
                maskBoundsWorld.get(1),
                maskBoundsWorld.get(2) - maskBoundsWorld.get(0),
                maskBoundsWorld.get(3) - maskBoundsWorld.get(1)
        )
        // Only the mask bounds are drawn, with the unmapped 0..1 bounds as texture coordinates.
        quad.draw(maskQuad, maskUvs)
    }

    /**
     * Order matters. The projection is computed before cloning so the clone carries it, and the
     * arrays exist before setWindSpeed and setFog write into them. Shaders are created while
     * isInitialized is false, and reflectSky runs last, when everything it touches exists.
     */
    override fun doInit() {
        Log2.info("WaterLayer.doInit()")
        val land = landscapeView.land ?: error("Required value was null.")
        manifest.computeProjection(land.height)
        currentManifest =  manifest.clone()
        params = floatArrayOf(manifest.camY, manifest.angleX, manifest.angleZ, manifest.biasY)
        params2 = floatArrayOf(manifest.dirZ, manifest.fresnelF0, manifest.waveHeight, manifest.opacity)
        params3 = floatArrayOf(manifest.lengthyReflections, manifest.smoothReflections, 0f, manifest.lfWaveFrequency)
        params4 = floatArrayOf(manifest.lfWaveChoppy, manifest.reflectionPercent, manifest.waveFrequencyX, manifest.waveFrequencyY)
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        resolution = floatArrayOf(renderer.width, renderer.height, land.width, land.height)
        fogParams2 = floatArrayOf(manifest.unitsToMeters, 0f, 0f, 1f)
        windOffset = Vec4(0f, 0f, 0f, 0f)
        time = Vec2(0f, 0f)
        // A manifest flow direction marks a river: windDir becomes (0, -1) rotated by
        // -flowDirection, and setWindDirection then ignores weather.
        if (!manifest.flowDirection.isNaN()) {
            isRiver = true
            windDir = Vec2(0f, -1f).let {v -> v.rotate(-manifest.flowDirection)}
        }
        // Placeholder wind and fog until reflectSky reads the weather; visibility 50000 is capped
        // at 3700, so fogParams2[3] becomes 1.
        setWindSpeed(1f)
        setFog(50000f, 5f)
        recompileShaders()
        quad = Quad()
        screenTextureObject.renderTexture.setAnisotropyLevel(8)

        val rippleDummyData = ByteBuffer.allocate(4)
        rippleDummyData.putInt(0x7f7fffff)
        // putInt leaves the buffer position at 4; rewind makes the texture read from the start.
        rippleDummyData.rewind()
        rippleDummy = GlTexture(AppContext.context, 1, 1, 4, rippleDummyData, true, true, false)
        foam = GlTexture(AppContext.context, "assets://water/textures/foam.jpg", true, false, false)
        geoWavesData = GlTexture(AppContext.context, geoWaveResolution * 2, geoWaveResolution * 2, 4, false, false, false)

        // The fbo is 256 square, the same as INTERACTIVE_SIZE, so the geo-wave pass and all three
        // interactive passes share it by swapping the attached texture.
        fbo = FrameBuffer(renderer, geoWaveResolution * 2, geoWaveResolution * 2)
        fbo.attachTexture(0, geoWavesData, true)
        fbo.unbind()

        // Used by index in updateInteractiveWater: 0 spring, 1 liquid, 2 normals.
        interactiveShaders = arrayOf(
                GlShader(AppContext.context, renderer, "water/shaders/interactive_spring.glsl"),
                GlShader(AppContext.context, renderer, "water/shaders/interactive_liquid.glsl"),
                GlShader(AppContext.context, renderer, "water/shaders/interactive_normals.glsl")
        )

        interactiveData = arrayOf(
                GlTexture(AppContext.context, INTERACTIVE_SIZE, INTERACTIVE_SIZE, 4, false, false, true),
                GlTexture(AppContext.context, INTERACTIVE_SIZE, INTERACTIVE_SIZE, 4, false, false, true),
                GlTexture(AppContext.context, INTERACTIVE_SIZE, INTERACTIVE_SIZE, 4, false, false, true)
        )

        reflectSky()
        DebugLog.checkGlError("WaterLayer.doInit()")
        // Resets the clocks so the first frame's delta is close to zero; isInitialized is set
        // last, so later recompileShaders calls recompile the existing programs.
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0f
        isInitialized = true
    }

    fun loadGeoWavesAnimationData(path: String) {
        Log2.info("WaterLayer.loadGeoWavesAnimationData($path)")
        if (landscapeView.isDisposed) return
        // The frames are created inside a renderer task, so they are built where the renderer runs
        // its queued work, and a render is requested once they exist. The files are anim0.png to
        // anim63.png under path.
        landscapeView.yostage.renderer.taskQueue.add(Runnable {
            for (i in 0 until numGeoTextures) {
                geoWavesAnimation[i] = GlTexture(AppContext.context, "$path/anim$i.png", false, false, false)
            }
            DebugLog.checkGlError("WaterLayer.loadGeoWavesAnimationData()")
            if (isGlInitialized) renderer.requestRender("WaterLayer.loadGeoWavesAnimationData()")
        })
    }

    fun loadRippleNormalmap(path: String) {
        Log2.info("WaterLayer.loadRippleNormalmap($path/${manifest.normals})")
        // The loading work is posted through threadController instead of running inside this call.
        threadController.post(WaterLayerLoadRippleNormalmapClosure(this, path))
    }

    fun recompileShaders() {
        if (!::currentManifest.isInitialized) return
        // The define set is rebuilt from the base manifest each time, so a flag switched off drops
        // its define; toMutableSet copies it, so manifest.defs is not changed.
        currentManifest.defs = manifest.defs.toMutableSet()
        if (waterMaskTexture == null) {
            // Depends on waterMaskTexture at the moment of the call; assigning the mask later does
            // not recompile by itself.
            currentManifest.defs.add("NO_MASK")
        }
        if (showSSS) {
            currentManifest.defs.add("SSS")
        }
        if (showBeach) {
            currentManifest.defs.add("BEACH")
        }

        if (showDeepWater) {
            currentManifest.defs.add("DEEP_WATER")
        }
        if (showLocalFoam) {
            currentManifest.defs.add("FOAM_LOCAL")
        }
        if (showGlobalFoam) {
            currentManifest.defs.add("FOAM_GLOBAL")
        }
        if (showFoamShadow) {
            currentManifest.defs.add("FOAM_SHADOW")
        }
        // The first call, from doInit, creates both programs; every later call recompiles them
        // with the new defines.
        if (isInitialized) {
            shader.recompile(currentManifest.defs)
            geoWavesShader.recompile(currentManifest.defs)
        }
        else {
            shader = GlShader(AppContext.context, renderer, "water/shaders/water.glsl", currentManifest.defs)
            geoWavesShader = GlShader(AppContext.context, renderer, "water/shaders/geo_waves.glsl", currentManifest.defs)
        }
    }

    fun setFog(visibility: Float, maxDistance2: Float) {
        // Visibility is capped at 3700 m. The density is the larger mist factor of 7000 m and the
        // capped visibility, times maxDistance2, and fogParams2[3] is the capped share: 1850 m
        // gives 0.5.
        val maxDistance = min(visibility, 3700f)

        val maxDistanceK = AirModel.computeMistK(7000f)
        val visibilityK = AirModel.computeMistK(maxDistance)

        fogParams[3] = max(maxDistanceK, visibilityK) * maxDistance2
        fogParams2[3] = maxDistance / 3700f
    }

    fun setFogColor(color: Int) {
        // Only rgb is written; fogParams[3] keeps the density from setFog.
        fogParams[0] = Color.red(color) / 255f
        fogParams[1] = Color.green(color) / 255f
        fogParams[2] = Color.blue(color) / 255f
    }

    fun setSize(width: Float, height: Float) {
        // An unchanged size does nothing; otherwise the existing hit rect is resized in place, or
        // one is created.
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            val hitRect = hitRect
            if (hitRect == null) {
                this.hitRect = Rect2(0f, 0f, width, height)
            }
            else {
                hitRect.width = width
                hitRect.height = height
            }
        }
    }

    fun setWindDirection(radians: Float) {
        // Rivers keep the flow direction set in doInit.
        if (isRiver) return
        windDir = Vec2(0f, -1f).let {v -> v.rotate(radians)}
        // Pushes x 0.5 further from zero before normalizing, and a zero x goes right. Angle 0
        // gives (0, -1) → (0.5, -1) → about (0.447, -0.894); |x| ≥ 0.5 means the length never
        // reaches zero.
        windDir = windDir.add(Vec2(if (windDir.x < 0) -0.5f else 0.5f, 0f))
        // Oceans never scroll with a positive y component.
        if (manifest.type == WaterManifest.Type.OCEAN) windDir.y = min(windDir.y, 0f)
        windDir.normalize()
    }

    fun setWindSpeed(metersPerSecond: Float) {
        windSpeedNorm = normalizeWindSpeed(metersPerSecond)

        // a uses the squared speed, so only this sign keeps the direction of a negative speed; a
        // speed of 0 makes both scroll speeds 0.
        val sign = sign(metersPerSecond)

        if (manifest.useRealReflection) {
            // Alpha grows with wind: 1.25 m/s gives 0.5, and 2.5 m/s or more gives 1.
            currentManifest.color[3] = min(metersPerSecond / 2.5f, 1f)
        }

        val axm = 1f
        // Example: 4 m/s gives 0.6125 × 16 / 80 = 0.1225.
        val a = 0.6125f * metersPerSecond * metersPerSecond * axm / 80f

        val maxWindSpeedMetersPerSecond = 8f

        // zw reaches its limit of 1 at 8 m/s; mx is WaveMath.smooth of it and weights the blends
        // below.
        val zw = min(metersPerSecond / maxWindSpeedMetersPerSecond, 1f)
        val mx = WaveMath.smooth(zw)

        currentManifest.waveFrequencyX = WaveMath.mix(1f / 2f, 1f, mx) * 0.25f
        currentManifest.waveFrequencyY = WaveMath.mix(3f / 2f, 1f, mx) * 0.25f
        params4[2] = currentManifest.waveFrequencyX
        params4[3] = currentManifest.waveFrequencyY

        val waveFrequencyAverage = (currentManifest.waveFrequencyX + currentManifest.waveFrequencyY) * 0.5f
        val s = a * sign
        // Scroll speeds are recomputed from the base manifest values and the current wind each
        // call; doRender multiplies them by deltaTime.
        currentManifest.windSpeed = manifest.windSpeed * s * waveFrequencyAverage * 1.5f
        currentManifest.lfWindSpeed = s * manifest.lfWaveFrequency * manifest.windSpeed * manifest.lfWindSpeed
        params3[2] = windSpeedNorm.pow(0.5f) * manifest.lfWaveHeight * (0.8f * mx + 0.2f)
        params4[0] = manifest.lfWaveChoppy * sqrt(windSpeedNorm)
        params3[3] = manifest.lfWaveFrequency / (mx * 0.6f + 0.4f)
        params2[2] = manifest.waveHeight * (WaveMath.smooth(sqrt(windSpeedNorm)) * 1.5f)
        params3[0] = manifest.lengthyReflections - windSpeedNorm * 0.15f
        currentManifest.waterSpeed = manifest.waterSpeed * (windSpeedNorm * 0.2f + 1f)
        params3[1] = manifest.smoothReflections * (windSpeedNorm.pow(0.333f) * manifest.smoothReflectionsMax + 1f)
        // Opacity and Fresnel F0 rise with wind and are capped at 1.
        params2[3] = min(manifest.opacity * (windSpeedNorm * 0.3f + 0.9f), 1f)
        params2[1] = min(manifest.fresnelF0 + windSpeedNorm * 0.1f, 1f)

        if (manifest.type == WaterManifest.Type.OCEAN)
        {
            // Ocean-only shaping, blended by the normalized wind and uploaded as params5.
            params5[0] = WaveMath.mix(0.95f, 0.2f, windSpeedNorm.pow(0.5f))
            params5[1] = WaveMath.mix(0.1f, 0.05f, windSpeedNorm)
            params5[2] = WaveMath.mix(0.3f, 0.99f, windSpeedNorm)
            params5[3] = windSpeedNorm.pow(1.2f) * 0.75f
        }
    }

    fun updateGeoWavesData(p3: FloatArray) {
        // time.x is in [0, 1), so frameTime is in [0, 128). At 0.6 it is 76.8, giving frames 12
        // and 13 with factor 0.8; at 63.5/128 it gives frames 63 and 0.
        val frameTime = time.x * geoWaveResolution
        val floorFrameTime = floor(frameTime.toDouble()).toInt()
        val i1 = floorFrameTime % numGeoTextures
        val i2 = (i1 + 1) % numGeoTextures
        val timeFactor = frameTime - floor(frameTime.toDouble()).toFloat()

        geoWavesShader.use()
        geoWavesShader.setUniform1("geo_frame_time", timeFactor)
        geoWavesShader.setUniform4("params3", p3, 1)
        geoWavesShader.setUniform4("offset", windOffset.data, 1)
        geoWavesAnimation[i1]?.bind(0)
        geoWavesAnimation[i2]?.bind(1)

        fbo.bind()
        // Attached again on every call because updateInteractiveWater attaches its own targets to
        // the same fbo.
        fbo.attachTexture(0, geoWavesData, true)

        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        // A full-screen quad writes every texel of the attached target.
        quad.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()
    }

    /**
     * The spring pass samples interactiveData[0] and renders into interactiveData[1]; the liquid
     * pass samples that and renders into interactiveData[0], so no pass samples its own target.
     * Pass 3 then writes normals into interactiveData[2], which doRender binds at unit 5.
     */
    fun updateInteractiveWater() {
        interactiveShaders[0].use()
        interactiveShaders[0].setUniform1("time", globalTime)
        interactiveShaders[0].setUniform2("resolution", floatArrayOf(INTERACTIVE_SIZE.toFloat(), INTERACTIVE_SIZE.toFloat()), 1)
        // Each pass attaches its target before drawing, and the shared fbo is left unbound after
        // each pass.
        fbo.bind()
        fbo.attachTexture(0, interactiveData[1], true)
        interactiveData[0].bind(0)
        quad.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        interactiveShaders[1].use()
        interactiveShaders[1].setUniform2("resolution", floatArrayOf(INTERACTIVE_SIZE.toFloat(), INTERACTIVE_SIZE.toFloat()), 1)
        fbo.bind()
        fbo.attachTexture(0, interactiveData[0], true)
        interactiveData[1].bind(0)
        quad.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()

        interactiveShaders[2].use()
        interactiveShaders[2].setUniform2("resolution", floatArrayOf(INTERACTIVE_SIZE.toFloat(), INTERACTIVE_SIZE.toFloat()), 1)
        fbo.bind()
        fbo.attachTexture(0, interactiveData[2], true)
        // The normals pass reads both state buffers, at units 0 and 1.
        interactiveData[0].bind(0)
        interactiveData[1].bind(1)
        quad.draw(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        fbo.unbind()
    }

    companion object {
        /**
         * Equals the 256-pixel fbo size that doInit derives from geoWaveResolution.
         */
        private const val INTERACTIVE_SIZE = 256

        fun normalizeWindSpeed(metersPerSecond: Float): Float {
            val maxWindSpeedMetersPerSecond = 8f
            // The divisor is 8^1.5 × 0.836 ≈ 18.92, so 8 m/s normalizes to about 0.42 and 1 is
            // reached only at about 18.9 m/s.
            return min(metersPerSecond / (maxWindSpeedMetersPerSecond.pow(1.5f) * 0.836f), 1f)
        }
    }
}
