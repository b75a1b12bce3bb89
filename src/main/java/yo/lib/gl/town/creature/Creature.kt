/*
 * Base class for animated characters built on an ArmatureBody. Setting speed, scale or direction
 * recomputes the horizontal and depth velocities and the armature's animation time scale, so those
 * values stay consistent. While on stage, the creature listens to stage model changes to recolor
 * its body by elevation. It also listens to taps, which first go to a CreatureScript and then to
 * the doTap hook. setBody must be called before the creature is added or disposed, since myBody is
 * lateinit.
 */
package yo.lib.gl.town.creature

import app.weather.current.CurrentWeather
import app.core.DebugLog
import app.event.Signal
import rs.lib.gl.actor.NamedActorLink
import rs.lib.gl.display.TapListener
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.street.StreetLife

/**
 * The creature is parented to the street life view when the context has one, otherwise to the
 * landscape view.
 */
open class Creature(context: CreatureContext) : LandscapeActor(
    if (context.streetLife != null) context.streetLife.view else context.landscapeView,
    DisplayObjectContainer()
) {
    @JvmField
    var autoDisposeOnExit: Boolean = false
    protected lateinit var myBody: ArmatureBody
    @JvmField
    var profileProjection: Boolean = false
    @JvmField
    val onExit = Signal<NamedActorLink>()
    @JvmField
    var vectorScale = 0f
    private var mySpeed = 1f
    private var myPreferredSpeed = Float.NaN
    @JvmField
    var targetSpeed = Float.NaN
    @JvmField
    var acceleration = Float.NaN
    @JvmField
    var animationXSpeed = 1f
    @JvmField
    var animationZSpeed = 1f
    private var myIdentityScale = 1f
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var tapVolumeFactor = 0.1f
    protected var myTempPoint: Point2 = Point2()
    private val myTapListener = TapListener()
    lateinit var streetLife: StreetLife
        protected set
    @JvmField
    protected var myTestWeather: CurrentWeather? = null
    private val onTap: TapListener.Handler
    private val handleStageModelChange: EventListener<Event>
    private val onArmatureChange: EventListener<*>

    init {
        this.isInteractive = true
        vectorScale = landscapeView.vectorScale
        val streetLife = context.streetLife
        // streetLife and projector are set only when the context has a street life; otherwise
        // streetLife stays uninitialized and reading it throws.
        if (streetLife != null) {
            this.streetLife = streetLife
            this.projector = streetLife.projector
        }
        val weather = context.weather
        if (weather != null) {
            myTestWeather = weather
        }
        setZOrderUpdateEnabled(true)
        onTap = object : TapListener.Handler {
            override fun handle(e: RsEvent) {
                val script = this@Creature.script
                if (script is CreatureScript) (script as CreatureScript).tap()
                doTap(e)
            }
        }
        handleStageModelChange = object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                onStageModelChange(value as DeltaEvent)
            }
        }
        onArmatureChange = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                doArmatureChange()
            }
        }
    }


    /**
     * Animation runs faster with speed and slower with larger scale, regardless of scale sign:
     * speed 2, animationXSpeed 1, scale -0.5 and logScale 1 give 4.
     */
    private fun updateTimeScale() {
        val t = mySpeed * animationXSpeed / Math.abs(scale) / DebugLog.logScale
        myBody.setTimeScale(t)
    }

    /**
     * Pairs with doRemoved: the stage model and tap listeners are attached here and detached
     * there, and light is applied at once so the creature is colored before any light change
     * arrives.
     */
    override fun doAdded() {
        super.doAdded()
        this.landscapeView.stageModel.onChange.addListener(handleStageModelChange)
        autoSizeAndHitArea()
        myTapListener.attach(this, onTap)
        updateLight()
    }

    /**
     * Detaches from the parent first, cancels a still running script and clears it, then disposes
     * the body before calling the base disposal.
     */
    override fun doDispose() {
        val parent = parent
        parent?.removeChild(this)
        val script = this.script
        if (script != null) {
            if (script.isRunning()) script.cancel()
            this.script = null
        }
        myBody.dispose()
        myBody.onArmatureChange.removeListener(onArmatureChange)
        super.doDispose()
    }

    override fun doRemoved() {
        this.landscapeView.stageModel.onChange.removeListener(handleStageModelChange)
        myTapListener.detach()
        super.doRemoved()
    }

    /**
     * With autoDisposeOnExit the creature disposes itself and onExit is not dispatched; otherwise
     * listeners receive an exit link and decide.
     */
    open fun exited() {
        if (autoDisposeOnExit) {
            dispose()
        } else {
            val e = NamedActorLink(EVENT_EXIT, this)
            onExit.dispatch(e)
        }
    }

    fun setBody(value: ArmatureBody) {
        this.myBody = value
        myBody.onArmatureChange.addListener(onArmatureChange)
    }

    fun getBody(): ArmatureBody {
        return myBody
    }


    fun getIdentityScale(): Float {
        return myIdentityScale
    }

    /**
     * Also writes scale, which through the override refreshes both velocities and the time scale;
     * equal values return early.
     */
    fun setIdentityScale(value: Float) {
        if (myIdentityScale == value) return
        myIdentityScale = value
        scale = value
    }

    fun getPreferredSpeed(): Float {
        return myPreferredSpeed
    }

    fun setPreferredSpeed(value: Float) {
        if (myPreferredSpeed == value) return
        myPreferredSpeed = value
    }


    var speed: Float
        get() {
            return mySpeed
        }
        set(value) {
            if (mySpeed == value) return
            mySpeed = value
            updateXSpeed()
            updateZSpeed()
            updateTimeScale()
        }

    /**
     * Does nothing without a sound pool or sound names; it reads streetLife, so it needs a
     * creature built with a street life.
     */
    protected fun makeTapSound() {
        val soundPool = this.landscapeView.yostage.soundPool
        val tapSoundNames = this.tapSoundNames
        if (soundPool == null || tapSoundNames == null) return
        var soundName = RandomUtil.pickRandom(tapSoundNames)
        val sound = soundPool.load("yolib/" + soundName)
        // Maps screen x into pan range: screenX 150 on a 200 wide view gives 0.5.
        val relativeX = screenX / this.landscapeView.width * 2 - 1
        var factor = 4 * tapVolumeFactor
        // Volume falls with the square of depth relative to identityVolumeZ: base factor 0.4,
        // identityVolumeZ 10 and myWorldZ 20 give 0.1. Pan and volume are then clamped to [-1,1]
        // and [0,1].
        if (!java.lang.Float.isNaN(streetLife.identityVolumeZ)) {
            factor *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (myWorldZ * myWorldZ)
        }
        sound.pan = 1f.coerceAtMost((-1f).coerceAtLeast(relativeX))
        sound.volume = 1f.coerceAtMost(0f.coerceAtLeast(factor))
        sound.play()
    }

    /**
     * Disposed creatures ignore late events; only all or light deltas trigger recoloring.
     */
    protected open fun onStageModelChange(e: DeltaEvent) {
        if (this.isDisposed) return
        val d = e.delta as YoStageModelDelta
        if (d.all || d.light) {
            updateLight()
        }
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            updateZSpeed()
        }

    override var scale: Float
        get() = super.scale
        set(value) {
            super.scale = value
            updateXSpeed()
            updateZSpeed()
            updateTimeScale()
        }

    /**
     * Updated light as light model was changed.
     */
    protected fun updateLight() {
        // Elevation in meters comes from world z over pixels per meter, and the stage model fills
        // the body's color transform for that elevation.
        var elevation: Float = worldZ / this.landscapeView.getPixelsPerMeter()
        val ct = myBody.display.requestColorTransform()
        this.landscapeView.stageModel.findColorTransform(ct, elevation)
        myBody.display.applyColorTransform()
    }

    /**
     * Updates x-axis speed.
     */
    fun updateXSpeed() {
        vx = speed * getZScale() * getDirectionSign()
    }

    /**
     * Updates z-axis speed.
     */
    fun updateZSpeed() {
        // Depth speed scales by the ratio of the animation speeds: speed 2, animationXSpeed 1 and
        // animationZSpeed 0.5 give 4 times the direction sign.
        vz = speed * animationXSpeed / animationZSpeed * getDirectionSign()
    }

    protected open fun doTap(e: RsEvent?) {
    }

    protected open fun doArmatureChange() {
    }

    companion object {
        const val EVENT_EXIT: String = "exit"
        @JvmField
        var ourNameCounter: Int = 0
    }
}
