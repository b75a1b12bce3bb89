/*
 * Draws a country flag on a pole as part of a landscape, using the country code of the current
 * location. The preload task downloads the flag texture under a 500 ms timeout that ignores
 * errors. doAttach shows the flag if that download has already succeeded; otherwise the download's
 * finish listener adds the flag when it arrives, as long as the part is attached. While attached,
 * a switch to a location in another country starts a new download that replaces the flag, and
 * weather or light changes refresh its wind speed and tint. doDetach removes the drawn children
 * and the listener, and doDispose cancels any pending download.
 */
package yo.lib.gl.effects.flag

import app.core.DebugLog
import app.gl.ColoredQuad
import app.gl.Texture
import app.gl.TextureBase
import k.a.timeout.TimeoutTask
import rs.lib.gl.effect.Flag
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.util.CommonUtils
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.util.AppdataBaseTexture
import yo.lib.mp.model.location.LocationFlags

class FlagPart(name: String, distance: Float) : LandscapePart(name) {
    /**
     * Top of the pole in vector units; topY multiplies it by vectorScale.
     */
    @JvmField
    var vectorTopY = 0f
    /**
     * Flag height in vector units; the drawn width follows from the texture's aspect ratio.
     */
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa
    /**
     * Strength of the white tint applied to the flag before the landscape color transform.
     */
    var pastelAlpha = 0.25f
    var flag: Flag? = null
        private set
    /**
     * Country of the flag that is shown or loading. It is compared with the location's code so the
     * same flag is not loaded again.
     */
    private var flagCountryCode: String? = null
    private var flagTextureTask: TextureBase? = null
    /**
     * Scratch matrix that update() refills from the stage model on each call.
     */
    private val ct = ColorMatrix.identity()
    private var riseController: FlagRiseController? = null

    // Reloads the flag when the location switches to another country
    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).delta as LocationFlags
            if (!delta.switched) return
            val countryCode = findCurrentCountryCode()
            if (CommonUtils.safeEquals(flagCountryCode, countryCode)) return
            loadFlag(countryCode)
        }
    }

    init {
        this.distance = distance
    }

    private fun addFlag(texture: Texture) {
        val container = contentContainer

        val vectorScale = vectorScale
        val color = ColoredQuad()
        color.y = (topY - bottomY).toFloat()
        color.setSize(vectorStockWidth * vectorScale, (bottomY - topY).toFloat())
        color.color = stockColor
        container.addChild(color)

        // For example, with vectorScale 2 the height is 80, and a 256 by 128 texture gives a width
        // of 256 * 80 / 128 = 160.
        val flagHeight = (vectorHeight * vectorScale).toInt()
        // width keeps the texture's aspect ratio
        val flagWidth = ((texture.getWidth() * flagHeight).toFloat() / texture.getHeight()).toInt()

        val windSpeed2d = stageModel.getWindSpeed2d()
        val flag = Flag(texture)
        flag.y = (topY - bottomY).toFloat()
        flag.setSize(flagWidth.toFloat(), flagHeight.toFloat())
        flag.setWindSpeed(windSpeed2d)
        container.addChild(flag)
        this.flag = flag
        update()
        val day = stageModel.momentModel.day
        // When isNotableDate(5) holds and haveFun() is true, a FlagRiseController is started and
        // kept so that removeFlag can dispose it.
        if (day.isNotableDate(5) && stageModel.haveFun()) {
            val controller = FlagRiseController(this)
            controller.start()
            riseController = controller
        }
    }

    private fun createDownloadTask(countryCode: String, texture: AppdataBaseTexture): TextureBase {
        val tb = checkNotNull(texture.getLoadTaskBuilder())


        val task = tb.create()
        task.onStartSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                landscape.contentLoadTaskStart(task)
            }
        })
        // Runs once. On success it replaces any flag that is shown and records the country. If the
        // part is detached, only the code is recorded, and doAttach later adds the texture from
        // flagTextureTask.
        task.onFinishSignal.addOnceListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                if (!task.isSuccess) return
                val texture = task.texture
                if (flag != null) {
                    removeFlag()
                }
                flagCountryCode = countryCode
                if (isAttached) {
                    addFlag(texture)
                }
            }
        })
        return task
    }

    private fun createFlagTexture(countryCode: String): AppdataBaseTexture {
        val key: String = "flag/256/$countryCode.png"
        val stage = stage
        if (stage == null) throw IllegalStateException("Required value was null.")
        return AppdataBaseTexture(stage, key)
    }

    private fun findCurrentCountryCode(): String {
        val info = stageModel.location.getInfo()
        if (info == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            return info.getCountryCode()
        }
    }

    private fun loadFlag(countryCode: String) {

        // Any earlier download is cancelled before the new one starts and takes its place in
        // flagTextureTask.
        if (flagTextureTask != null) {
            flagTextureTask!!.cancel()
        }
        val texture = createFlagTexture(countryCode)
        val task = createDownloadTask(countryCode, texture)
        task.start()
        flagTextureTask = task
    }

    private fun removeFlag() {
        check(flag != null) { "myFlag is null" }

        val controller = riseController
        if (controller != null) {
            controller.dispose()
            riseController = null
        }

        val container = contentContainer
        // Removes every child of the content container, the pole quad as well as the flag.
        container.removeChildren()
        flag = null
    }

    private fun update() {
        var windSpeed2d = stageModel.getWindSpeed2d()
        val flag = checkNotNull(flag)
        val dob = checkNotNull(dob)

        flag.setWindSpeed(windSpeed2d)

        //update color, depending on the landscape model
        val ct = dob.requestColorTransform()
        // The tint is rebuilt on each call and then multiplied by the transform the stage model
        // gives for this part's distance.
        ColorMatrix.setTintColor(ct, 0xffffff, pastelAlpha)
        val lct = this.ct
        stageModel.findColorTransform(lct, distance)
        ColorMatrix.multiply(ct, lct, ct)
        dob.applyColorTransform()
    }

    protected override fun doAttach() {
        DebugLog.logDebug("doAttach(), this=$this")
        val task = flagTextureTask
        // doCreatePreloadTask must run before attach, because the download task it creates is
        // required here.
        if (task == null) throw IllegalStateException("Required value was null.")
        if (task.isSuccess) {
            addFlag(task.texture)
        }
        stageModel.location.changeEvent.addListener(onLocationChange)
    }

    override fun doCreatePreloadTask(): Task2 {
        DebugLog.logDebug("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        // When either DebugLog flag is set, the flag is forced to the code us whatever the
        // location.
        if (DebugLog.errorCount || DebugLog.verbose) countryCode = "us"
        flagCountryCode = countryCode
        val texture = createFlagTexture(countryCode)
        val task = createDownloadTask(countryCode, texture)
        flagTextureTask = task
        // The 500 ms timeout ignores errors, so preloading can finish without the flag. The finish
        // listener can still add the flag later.
        val timeout = TimeoutTask(500, task)
        timeout.ignoreErrors = true
        return timeout
    }

    protected override fun doDetach() {
        DebugLog.logDebug("doDetach(), this=$this")
        stageModel.location.changeEvent.removeListener(onLocationChange)
        // The download task is kept, so a later attach can show its texture again.
        if (flag != null) {
            removeFlag()
        }
    }

    protected override fun doDispose() {
        DebugLog.logDebug("doDispose(), this=$this")
        val task = flagTextureTask
        if (task != null) {
            task.cancel()
            flagTextureTask = null
        }
    }

    protected override fun doStageModelChange(delta: YoStageModelDelta) {
        if (flag == null) return
        // Only full, weather or light changes refresh the wind and color, and nothing happens
        // until a flag is shown.
        if (delta.all || delta.weather || delta.light) {
            update()
            return
        }
    }

    val topY: Int
        get() {
            val vectorScale = vectorScale
            return (vectorTopY * vectorScale).toInt()
        }

    val bottomY: Int
        get() {
            val vectorScale = vectorScale
            // Both positions are scaled by vectorScale and truncated to Int.
            return (vectorY * vectorScale).toInt()
        }
}
