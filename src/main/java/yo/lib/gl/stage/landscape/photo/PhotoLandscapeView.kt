/*
 * Builds the display tree for a photo landscape and drives its parallax rotation. The constructor
 * nests a sky part and a PhotoLand carrying balloons inside texturedPart. texturedPart is rendered
 * to a half-scale texture when the manifest has water. Attaching subscribes to stage model changes
 * and calls updateParallaxAnimation, which switches the land's parallax and adds or removes the
 * tick listener. Each tick advances an angle whose cosine and sine go to setParallaxRotation. The
 * companion derives download URIs and local directories from a landscape URL's short id.
 */
package yo.lib.gl.stage.landscape.photo

import java.io.File

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import app.core.DebugLog
import app.download.FileDownloadClientTask
import storage.res.landscape.remote.paths.ShortIdCodec

import rs.lib.mp.FloatRange
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.ParallaxInfo
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.ClassicSkyPart

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    val texturedPart: LandscapePart
    private val onStageModelChange: EventListener<Event>
    private val tick: EventListener<Event>
    private var parallaxRotationAngle = 0f
    private var parallaxSpeedRps = 0f
    private var isDebugParallaxAnimation = false
    /**
     * NaN means no debug override of the speed.
     */
    private var debugParallaxSpeedRps = Float.NaN
    /**
     * The landscape info id, used as the URL for downloads.
     */
    private val landscapeUrl: String

    init {
        // Parallax starts centred, and isOwnParallaxAnimation lets this view rotate itself through
        // the tick listener.
        setLandParallaxRadiusVector(0f, 0f)
        isReadyToTransform = false
        isOwnParallaxAnimation = true
        setParallaxFocalLength(1f)
        setParallaxDistanceToLand(1000f)
        texturedPart = LandscapePart("texturedPart")
        if (info.manifest.water != null) {
            texturedPart.isRenderedToTexture = true
            texturedPart.renderedTextureScale = 0.5f
        }
        add(texturedPart)
        val skyPart = ClassicSkyPart("sky")
        this.skyPart = skyPart
        skyPart.parallaxDistance = 1000f
        texturedPart.add(skyPart)
        val photoLand = PhotoLand("land")
        photoLand.parallaxDistance = 1000f
        land = photoLand
        texturedPart.add(photoLand)
        val balloonsPart = BalloonsPart("balloons", "#first")
        balloonsPart.zRange = FloatRange(300f, 800f)
        photoLand.add(balloonsPart)
        // Throws IllegalStateException when the landscape info or its id is null, so info must
        // exist before construction.
        landscapeUrl = checkNotNull(checkNotNull(landscape.info).id)
        onStageModelChange = object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                val delta = (value as DeltaEvent).delta as YoStageModelDelta
                if (delta.animatePhotoLandscapes) {
                    updateParallaxAnimation()
                }
            }
        }
        tick = object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                // rotate by the elapsed time of this tick, counting at least 40 ms
                var elapsed = yostage.model.ticker.deltaMs
                // Short ticks count as 40 ms. At 0.1 rps, a 16 ms tick becomes 40 ms, giving
                // 40/1000*360*0.1 = 1.44 degrees.
                if (elapsed < 40) elapsed = 40
                var deltaAngle = elapsed.toFloat() / 1000 * 360f * parallaxSpeedRps
                // The angle is never wrapped; cos and sin repeat every 360 degrees, so only float
                // precision grows.
                parallaxRotationAngle += deltaAngle
                val cx = cos(parallaxRotationAngle.toDouble() * PI / 180).toFloat()
                val cy = sin(parallaxRotationAngle.toDouble() * PI / 180).toFloat()
                setParallaxRotation(cx, cy)
            }
        }
    }

    /**
     * Animation needs own animation, the model flag, stage parallax, and either manifest parallax
     * info or debug mode with a parallax texture. Speed is SPEED_RPS, replaced by the manifest
     * value, then by a debug override. The hasListener checks keep the tick listener attached at
     * most once. Rotation resets to (0, 0) only when an attached listener is removed.
     */
    private fun updateParallaxAnimation() {
        val yostage = yostage
        val info = landscape.info ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo = info.manifest.defaultView.parallaxInfo
        val model = yostage.model
        val isAnimate = (isOwnParallaxAnimation && model.toAnimatePhotoLanscapes() && yostage.isParallaxEnabled
                && (parallaxInfo != null
                || isDebugParallaxAnimation && photoLand.haveParallaxTexture()))
        val photoLand = photoLand
        val ticker = yostage!!.model.ticker
        val tickSignal = ticker.onTick
        photoLand.parallaxEnabled = isAnimate
        if (isAnimate) {
            parallaxSpeedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeedRps = parallaxInfo.speedRps
            }
            if (!debugParallaxSpeedRps.isNaN()) {
                parallaxSpeedRps = debugParallaxSpeedRps
            }
            if (!tickSignal.hasListener(tick)) {
                tickSignal.addListener(tick)
            }
        } else {
            if (tickSignal.hasListener(tick)) {
                tickSignal.removeListener(tick)
                setParallaxRotation(0F, 0F)
            }
        }
    }

    /**
     * Prefixes the name with this view's id; id "v1" and "photo.jpg" give "v1_photo.jpg".
     */
    fun createFileDownloadTask(fileName: String): FileDownloadClientTask {
        var fileName = fileName
        val id = info.id
        if (id != null) {
            fileName = id + "_" + fileName
        }
        return Companion.createFileDownloadTask(landscapeUrl, fileName)
    }

    override fun doAttach() {
        super.doAttach()
        checkNotNull(dob).name = name
        yostage.model.onChange.addListener(onStageModelChange)
        updateParallaxAnimation()
        // Only logs; attachment still goes ahead.
        if ((landscape as PhotoLandscape).isDisposed) {
            DebugLog.logSevere("landscape is already disposed")
        }
    }

    override fun doDetach() {
        val stage = yostage
        val model = stage.model
        model.onChange.removeListener(onStageModelChange)
        val ticker = model.ticker
        if (ticker.onTick.hasListener(tick)) {
            ticker.onTick.removeListener(tick)
        }
        super.doDetach()
    }

    /**
     * Maps the point into photo-local pixels and returns 1 minus the mask alpha over 255. Alpha
     * 128 gives about 0.498. A point with x in range but y above the photo reads -1, whose alpha
     * byte is 255, giving 0. A point with x out of range or y below the bitmap keeps 0, giving 1.
     * A missing mask or photo gives 0.
     */
    override fun doGetLandPointAlpha(x: Float, y: Float): Float {
        val photoLand = land as PhotoLand
        val photo = photoLand.photoSprite
        val bitmap8 = photoLand.maskBitmap8 ?: return 0f
        if (photo == null) return 0f
        tempPoint.setXY(x, y)
        photo.globalToLocal(tempPoint, tempPoint)
        val x1 = tempPoint.x.toInt()
        val y1 = tempPoint.y.toInt()
        var pixel = 0
        if (x1 >= 0 && x1 < bitmap8.width && y1 < bitmap8.height) {
            pixel = if (y1 < 0) -1 else bitmap8.getPixel(x1, y1)
        }
        return (1f - (pixel shr 24 and 0xff) / 255f)
    }

    val photoLand: PhotoLand
        get() = land as PhotoLand

    fun setDebugParallaxAnimation(value: Boolean) {
        if (isDebugParallaxAnimation == value) return
        isDebugParallaxAnimation = value
        updateParallaxAnimation()
    }

    /**
     * NaN never equals itself, so passing NaN always reruns updateParallaxAnimation.
     */
    fun setDebugParallaxSpeed(value: Float) {
        if (debugParallaxSpeedRps == value) return
        debugParallaxSpeedRps = value
        updateParallaxAnimation()
    }

    companion object {

        fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadClientTask {
            val downloadUri = createFileDownloadUri(landscapeUrl, fileName)
            val dir = getLandscapeDirForRemoteLandscape(landscapeUrl)
            return FileDownloadClientTask(downloadUri, dir)
        }

        /**
         * parseShortId throws when the URL has fewer than two path segments.
         */
        fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            return ShortIdCodec.getDownloadUrl(shortId, fileName)
        }

        fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): File {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            return File(ShortIdCodec.getLocalDirPath(shortId))
        }
    }

}
