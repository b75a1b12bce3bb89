/*
 * Draws and animates a steam locomotive inside the train's locomotive container. The constructor
 * finds the named body parts and places the engine armature, the engineer and the headlight among
 * them. When the stage is added, smoke and steam emitters are created, with their puffs drawn in
 * containers held by the train's parent, and a boost-steam listener is attached. Stage removal
 * detaches the listener and disposes the emitters. Each tick sets the armature speed from train
 * velocity, turns the wheels and fades out boost steam, while doUpdateLight tints every part for
 * the locomotive's depth and shows the headlight only in darkness.
 */
package yo.lib.gl.town.train

import dragonBones.Armature

import app.gl.Texture

import rs.lib.mp.Direction
import rs.lib.mp.FloatRange
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rect2
import rs.lib.mp.x.EventListener

import yo.lib.gl.effects.smoke.TrainSmoke
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.man.Man

class SteamerLocomotive: Locomotive {

    private val locoContainer: DisplayObjectContainer
    private var engineArmature: Armature
    private val headlight: DisplayObject
    override fun getHornSoundPath() = "train/train_horn_01"
    override fun getHornVolume() = 1f
    override fun getEngineSoundPath() = "train/steam_engine_loop.ogg"
    override fun getMaxEngineVolume() = 0.18f
    private val baseContainer: DisplayObjectContainer
    private val colorContainer: DisplayObjectContainer
    private val tenderBodyContainer: DisplayObjectContainer
    private val tenderColorContainer: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val wheel3: DisplayObjectContainer
    /**
     * Reused matrix: doUpdateLight refills it from the stage model for the current depth, then
     * applies the same values to every part.
     */
    private val lightCt: FloatArray = ColorMatrix.identity()
    /**
     * Ranges from 1 (full steam) down to just below 0: tick lowers it while steam is generating
     * without a boost, then resets it to 1.
     */
    private var steamLevel = 1f
    private val onBoostSteamChange: EventListener<Boolean>
    private lateinit var smoke: TrainSmoke
    private lateinit var steam: TrainSmoke
    private var wheel3RotatedPart: DisplayObjectContainer

    constructor(train: Train, landscapeView: LandscapeView, locoContainer: DisplayObjectContainer, engineArmature: Armature, engineer: Man, headlight: DisplayObject): super(train, landscapeView, locoContainer) {
        this.locoContainer = locoContainer
        this.engineArmature = engineArmature
        this.headlight = headlight
        // Each cast throws if the named child is missing or is not a container, so the locomotive
        // asset must supply all six parts.
        this.baseContainer = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
        this.colorContainer = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
        this.tenderBodyContainer = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
        this.tenderColorContainer = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
        this.top = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
        this.wheel3 = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer

        engineArmature.animation.gotoAndPlay("default")
        // This is only a starting value, since tick replaces the time scale from train velocity on
        // every frame.
        engineArmature.animation.timeScale = 1f

        val vectorScale = landscapeView.vectorScale
        val engineDisplay = engineArmature.display
        engineDisplay.x = -25.8f * vectorScale
        engineDisplay.y = -157.35f * vectorScale
        // Inserting at size - 1 puts the engine just below the current topmost child, which stays
        // drawn above it.
        locoContainer.addChildAt(engineDisplay, locoContainer.children.size - 1)

        this.wheelRadius = 18.725f * vectorScale
        this.attachX = 471f * vectorScale

        readWheels(locoContainer)

        this.wheel3RotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer

        engineer.autodispose = true
        // Index 0 puts the engineer behind every other part of the locomotive.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * vectorScale
        engineer.y = -65 * vectorScale

        headlight.x = 30 * vectorScale
        headlight.y = -74 * vectorScale
        headlight.name = "head_light"
        // an empty hit rect keeps the headlight from catching touches
        headlight.hitRect = Rect2(0f,0f,0f,0f)
        locoContainer.addChild(headlight)

        // True turns steam generation on at full level and plays the steam sound. False only
        // resets the level to 1, so steam already generating fades from full in tick. Null events
        // are ignored.
        onBoostSteamChange = EventListener<Boolean> { it ->
            if (it != null) {
                val v = it
                if (v) {
                    steam.generating = v
                    setSteamLevel(1f)
                    train.startSound("train/train_steam")
                } else {
                    setSteamLevel(1f)
                }
            }
        }
    }

    /**
     * Reuses a puff container found by name on the train's parent, or creates one, so several
     * trains can share it. checkNotNull throws if the train has no parent or the shared atlas is
     * not loaded.
     */
    private fun addSmoke() {
        val parent = checkNotNull(train.parent)
        var puffContainer: DisplayObjectContainer? = parent.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "smokePuffContainer"
        }
        parent.addChild(puffContainer)

        // Puff sprites come from every region the shared landscape atlas collects under "Puff2".
        val subTexture = checkNotNull(landscapeView.yostage.textureController.landscapeShareTask.atlas).collectRegions("Puff2")
        smoke = TrainSmoke(subTexture, puffContainer)

        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        val scale = 1.0f * landscapeVectorScale
        smoke.scaleX = scale
        smoke.scaleY = scale
        locoContainer.addChildAt(smoke, 0)
        smoke.temperature = temperature
        smoke.windSpeed = safeWindSpeed
        smoke.saturate()
        smoke.play = isPlay
    }

    private fun addSteam() {
        val parent = checkNotNull(train.parent)
        var puffContainer: DisplayObjectContainer? = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "steamPuffContainer"
        }
        parent.addChild(puffContainer)

        val subTexture = checkNotNull(landscapeView.yostage.textureController.landscapeShareTask.atlas).collectRegions("Puff2")
        steam = TrainSmoke(subTexture, puffContainer)

        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        val scale = 1.0f * landscapeVectorScale
        steam.scaleX = scale
        steam.scaleY = scale
        // Sets the emitter to push puffs against the train's direction sign: a sign of +1 gives
        // -200 and a sign of -1 gives +200.
        steam.emitterDx = -200f * Direction.getSign(train.direction)
        steam.emitterDy = 0f
        // Applies the size and alpha settings for the current steamLevel before the emitter is
        // shown.
        updateSteam()
        locoContainer.addChildAt(steam, 0)
        steam.temperature = temperature
        steam.windSpeed = safeWindSpeed
        steam.generating = false
        steam.play = isPlay
        // If a boost is already being released when the stage is added, steam starts at full
        // strength rather than waiting for the next event.
        if (train.releasingBoostSteam) {
            steam.saturate()
            steam.generating = true
            steam.topAlpha = 1f
        }
    }

    private val safeWindSpeed: Float
        get() {
            // Wind speed can be NaN, so it is replaced by 0 before being passed to the emitters.
            var windSpeed = stageModel.getWindSpeed2d()
            if (windSpeed.isNaN())  {
                windSpeed = 0f
            }
            return windSpeed
        }

    private val temperature: Float
        get() = stageModel.weather.temperature.value

    private fun setSteamLevel (steamLevel: Float) {
        // Returning early skips reconfiguring the emitter when the level is unchanged.
        if (this.steamLevel == steamLevel) return
        this.steamLevel = steamLevel
        updateSteam()
    }

    private fun updateSteam () {
        this.steam.topAlpha = this.steamLevel * 1f
        this.steam.topAlphaPhaseMs = 500
        this.steam.fadeAlphaPhaseMs = 800
        this.steam.spawnIntervalRange = FloatRange(10f, 48f)
        // Scale runs linearly from 0.25 at level 0 to 0.75 at level 1.
        val scale = 0.25f + steamLevel * 0.5f
        // Dividing by 100 and multiplying by 100 leaves the variation equal to scale. At level 1
        // the start-scale range is therefore 0 to 1.5.
        val scaleVariation = scale / 100f * 100f
        this.steam.startScaleRange = FloatRange(scale - scaleVariation, scale + scaleVariation)
        // Growth speed goes from 0.2 at level 0 to 0.4 at level 1.
        this.steam.scaleSpeed = 0.2f + steamLevel * 0.2f
    }

    override fun doPlayChange(value: Boolean) {
        if (::smoke.isInitialized) smoke.play = value
        steam.play = value
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        addSmoke()
        addSteam()
        // The listener is attached after addSteam because the handler writes to steam.
        train.onBoostSteamChange.addListener(onBoostSteamChange)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (::smoke.isInitialized) smoke.temperature = temperature
        steam.temperature = temperature
        super.doStageModelChange(delta)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Detaching the listener here stops boost events from reaching the steam emitter after it
        // is disposed.
        train.onBoostSteamChange.removeListener(onBoostSteamChange)
        if (::smoke.isInitialized) {
            if (!smoke.isDisposed) smoke.dispose()
        }
        if (!steam.isDisposed) steam.dispose()
    }

    override fun doUpdateLight() {
        if (stage == null) return
        // Converts depth from pixels to meters, which is the form findColorTransform takes.
        val z = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(lightCt, z)

        if (::smoke.isInitialized) {
            val puffContainer = smoke.resolvePuffContainer()
            var dst = puffContainer.requestColorTransform()
            // Smoke starts from a matrix built from a fixed RGB color and is then multiplied by
            // the light transform, so it stays darker than the steam.
            ColorMatrix.setFromRgb(dst, 0x6e6d68)
            ColorMatrix.multiply(dst, lightCt, dst)
            puffContainer.applyColorTransform()
        }

        // Steam puffs take the light transform unchanged.
        steam.resolvePuffContainer().setColorTransform(lightCt)

        baseContainer.setColorTransform(lightCt)
        colorContainer.setColorTransform(lightCt)
        tenderBodyContainer.setColorTransform(lightCt)
        tenderColorContainer.setColorTransform(lightCt)
        top.setColorTransform(lightCt)
        engineArmature.display.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        wheel3.setColorTransform(lightCt)

        // When the headlight is visible, it gets its own "light" transform for the same depth in
        // place of lightCt.
        headlight.isVisible = stageModel.light.isDarkForHuman
        if (headlight.isVisible) {
            var ct = headlight.requestColorTransform()
            stageModel.findColorTransform(ct, z, "light")
            headlight.applyColorTransform()
        }
    }

    override fun tick(dt: Long) {
        // Animation speed follows velocity: vx 0.05 plays at normal speed, vx 0.1 plays at double
        // speed and vx 0 freezes it.
        engineArmature.animation.timeScale = (train.vx / 0.05f).toFloat()
        if (isPlay) engineArmature.advanceTime(dt)
        // Turns distance travelled this frame (vx * dt) into a wheel angle through
        // dxToAngleFactor. All three wheels get the same change.
        val wheelTurnSpeed = -(train.vx * dt).toFloat() * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation = it.rotation + wheelTurnSpeed }
        wheel2RotatedPart?.let { it.rotation = it.rotation + wheelTurnSpeed }
        wheel3RotatedPart.rotation = wheel3RotatedPart.rotation + wheelTurnSpeed
        // generated steam fades out over time, then generation stops
        if (steam.generating && (!train.releasingBoostSteam) && !steamLevel.isNaN()) {
            setSteamLevel(steamLevel - 0.001f * dt)
            steam.topAlpha = steamLevel * 1f
            if (steamLevel < 0f) {
                setSteamLevel(1f)
                steam.generating = false
            }
        }
        // The parent tick runs after the locomotive's own animation and steam updates.
        super.tick(dt)
    }
}
