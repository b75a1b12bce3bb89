/*
 * A walking town character that places itself on street locations and roads, raises an umbrella
 * from the weather and its indoor state, and grows larger after repeated taps. Stage-model weather
 * deltas and being added both route through reflectWeather to updateUmbrella, which notifies the
 * body only when the selection changes. Each tick advances the body, eases the size phase toward
 * the big target, expires the tap counter and ticks the hearts controller before the base tick.
 * Removal and disposal detach the man from its current road, and disposal also clears the location
 * and disposes the hearts controller.
 */
package yo.lib.gl.town.man

import app.core.DebugLog
import app.weather.current.CurrentWeather
import rs.lib.mp.Flags
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.DeltaEvent
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

/*
Base class for man
 */
open class Man(creatureContext: CreatureContext) : Creature(creatureContext) {
    /**
     * Changed only by selectUmbrella, which returns early when the value is unchanged, so
     * manBody.reflectUmbrellaState runs once per real change.
     */
    var isUmbrellaSelected: Boolean = false
        private set
    val manBody: ManBody
        get() = myBody as ManBody
    @JvmField
    var canSitFront = false
    @JvmField
    var requireSit = false
    @JvmField
    var role = 0
    @JvmField
    var age = Float.NaN
    @JvmField
    var canHoldUmbrella = true
    /**
     * If false then dont switch big option on for man
     */
    @JvmField
    var canBeBig = true
    @JvmField
    var type = 1
    /**
     * Stays within 0..1, and scale is getIdentityScale() * (1 + bigPhase), so full growth doubles
     * the size; at 0.001 per ms a full change takes 1000 ms, e.g. a 250 ms tick from 0 gives
     * 1.25x.
     */
    private var bigPhase = 0f
    private val bigPhaseSpeed = 0.001f
    /**
     * Toggled by taps through bigAction; big is derived from it and isBigThreat in validateBig.
     */
    private var isBigRequest = false
    var big = false
        private set
    private var isBigThreat = false

    var heartsController: ManHeartsController? = null

    open fun randomise() {
        val animationSpeed = 13f

        animationXSpeed = animationSpeed / vectorScale
        animationZSpeed = 30f / vectorScale

        // Example: a random 20 gives 20 / 1000 / 0.35 ≈ 0.0571 times vectorScale, and the same
        // value becomes both the preferred and the current speed.
        val speed = RandomUtil.randomFloatBetween(20f, 27f) / 1000 / SYMBOL_SCALE * vectorScale
        setPreferredSpeed(speed)
        this.speed = speed
        manBody.randomise()
    }

    fun setBigThreat(isBigThreat: Boolean) {
        if (this.isBigThreat == isBigThreat) return
        this.isBigThreat = isBigThreat
        validateBig()
    }

    private fun validateBig() {
        // A threat hides the size without clearing the request, e.g. request true with threat true
        // gives false, and clearing the threat makes big true again without another tap.
        big = isBigRequest && !isBigThreat
    }

    private var isOutside = true

    /**
     * Going inside re-runs the umbrella check because updateUmbrella forces the umbrella off
     * indoors.
     */
    fun setOutside(isOutside: Boolean) {
        if (this.isOutside == isOutside) return
        this.isOutside = isOutside
        updateUmbrella()
    }

    /**
     * Subclasses return true to ask for the umbrella whatever the precipitation; being inside
     * still wins.
     */
    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    /**
     * Falls back to the test weather when no weather is available
     */
    override fun getWeather(): CurrentWeather {
        val w = super.getWeather()
        // Throws IllegalStateException when neither the real nor the test weather is present.
        return w ?: myTestWeather ?: error("Required value was null.")
    }

    private fun reflectWeather() {
        updateUmbrella()
    }

    override fun onStageModelChange(e: DeltaEvent) {
        if (isDisposed) return
        // With Flags.extraFlag set, a disposed stage raises an exception with diagnostic state;
        // otherwise the delta is ignored.
        if (landscapeView.yostage.isDisposed) {
            if (Flags.extraFlag) {
                var message = "problem, name=${name}, this=$this, landscape=${landscapeView.landscape}"
                val p = parent
                message += ", parent=$p"
                if (p != null) message += ", parent.name=${p.name}"
                message += ", getLandscape().isDisposed()=${landscapeView.landscape.isDisposed}, yostage=${landscapeView.yostage}"
                message += ", yostage.isDisposed()=${landscapeView.yostage.isDisposed}"
                throw RuntimeException(message)
            }
            return
        }
        val delta = e.delta as YoStageModelDelta
        // The umbrella is re-evaluated before the base class handles the same delta.
        if (delta.all || delta.weather) {
            reflectWeather()
        }
        super.onStageModelChange(e)
    }

    override fun doAdded() {
        super.doAdded()
        // Syncs the umbrella with the current weather at once instead of waiting for the next
        // weather delta.
        reflectWeather()
    }

    override fun doRemoved() {
        val location = streetLocation
        // Leaves streetLocation set, unlike doDispose, which also clears it.
        if (location != null) {
            location.road?.remove(this)
        }
        super.doRemoved()
    }

    override fun doDispose() {
        heartsController?.dispose()
        val location = streetLocation
        if (location != null) {
            location.road?.remove(this)
            streetLocation = null
        }
        super.doDispose()
    }

    override fun doArmatureChange() {
        updateLight()
    }

    private fun selectUmbrella(isSelected: Boolean) {
        if (isUmbrellaSelected == isSelected) return;
        isUmbrellaSelected = isSelected;
        manBody.reflectUmbrellaState()
    }

    private fun updateUmbrella() {
        var isSelected = false
        val precipitation = weather.sky.precipitation
        // Rain or snow, or a subclass needing the umbrella hand, selects it; being inside then
        // overrides both, so rain while inside gives false.
        if (precipitation.isRain() || precipitation.isSnow()) {
            isSelected = true
        }
        if (doNeedUmbrellaHand()) {
            isSelected = true
        }
        if (!isOutside) isSelected = false
        selectUmbrella(isSelected)
    }

    /**
     * Previous man in the chain searched by findInPreviousMen
     */
    var previousMan: Man? = null

    /**
     * Walks the previousMan chain looking for child, giving up after depth 20
     */
    fun findInPreviousMen(child: Man, i: Int): Boolean {
        // The depth limit stops the recursion once i passes 20, so a cyclic previousMan chain
        // returns false instead of recursing forever.
        if (i > 20) {
            DebugLog.logSevere("findInPreviousMen(), stack overflow")
            return false
        }
        val p = previousMan
        return if (p == null) false else p === child || p.findInPreviousMen(child, i + 1)
    }

    @JvmField
    var streetLocation: StreetLocation? = null

    @JvmField
    var randomHeight = true

    override fun tick(elapsedMillis: Long) {
        if(isDisposed) return
        if (landscapeView.isDisposed) {
            if (Flags.extraFlag) {
                val message = "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape + ", man.name=" + name + ", parent=" + parent +
                        (if (parent != null) ", parent.name=" + parent!!.name else "")
                throw RuntimeException(message)
            }
            return
        }
        myBody.advanceTime(elapsedMillis)
        // The phase moves only while it is away from its bound, so scale is rewritten only during
        // a transition.
        if (big) {
            if (bigPhase != 1f) {
                bigPhase += bigPhaseSpeed * elapsedMillis
                if (bigPhase > 1f) bigPhase = 1f
                scale = getIdentityScale() * (1 + bigPhase)
            }
        } else {
            if (bigPhase != 0f) {
                bigPhase -= bigPhaseSpeed * elapsedMillis
                if (bigPhase < 0) bigPhase = 0f
                scale = getIdentityScale() * (1 + bigPhase)
            }
        }
        // -1 means no timer runs; each tap restarts it at 10000 ms, and on expiry the tap count
        // returns to 0.
        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= elapsedMillis.toFloat()
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }
        heartsController?.tick(elapsedMillis)
        super.tick(elapsedMillis)
    }

    fun selectStreetLocation(streetLocation: StreetLocation?) {
        val currentLocation = this.streetLocation
        // Re-selecting the same instance does nothing; a disposed man with a current location
        // returns before anything changes, keeping its old location.
        if (currentLocation === streetLocation) return
        if (currentLocation != null) {
            if (isDisposed) return
            this.streetLocation?.let { it.road?.remove(this) }
        }
        if (streetLocation != null) {
            // Gate locations are handed to the gate itself and are not added to streetLife here,
            // though they are still stored below.
            if (streetLocation is GateLocation) {
                streetLocation.selected(this)
            } else {
                if (streetLocation.road != null) {
                    addToRoad(streetLocation)
                } else {
                    // Without a road the man is placed directly; NaN coordinates and a direction
                    // of 0 leave the current values unchanged.
                    val locationZ = streetLocation.z
                    if (!locationZ.isNaN()) worldZ = locationZ
                    if (!streetLocation.x.isNaN()) screenX = streetLocation.x
                    if (!streetLocation.y.isNaN()) screenY = streetLocation.y
                    val d = streetLocation.direction
                    if (d != 0) direction = d
                }
                if (!streetLife.isChild(this)) {
                    streetLife.addActor(this)
                }
            }
        }
        this.streetLocation = streetLocation
    }

    private fun addToRoad(location: StreetLocation) {
        if(isDisposed) return
        val locationZ = location.z
        if (!locationZ.isNaN()) worldZ = locationZ
        var locationX = location.x
        val road = location.road
        // A missing x is derived from worldZ only on an Avenue; on other roads a NaN x keeps the
        // current screenX.
        if (locationX.isNaN()) {
            road?.let { if (it is Avenue) locationX = it.getXForZ(worldZ, location.direction) }
        }
        if (!locationX.isNaN()) screenX = locationX
        val locationDirection = location.direction
        if (locationDirection != 0) direction = locationDirection
        location.road?.add(this)

        val location1 = location.road
        if (location1 is Street) {
            myBody.selectArmature("Profile")
            val anchor = location.anchor
            // Anchor 1 offsets the man half his width before the street's x1, anchor 2 half his
            // width past x2; other values keep the x set above.
            when (anchor) {
                1 -> screenX = location.road!!.x1 - width / 2f
                2 -> screenX = location.road!!.x2 + width / 2f
            }
        } else if (location1 is Avenue) {
            // Direction 4 shows the front armature on an avenue; any other direction shows the
            // back.
            myBody.selectArmature(if (location.direction == 4) "Front" else "Back")
        }
    }

    override fun doTap(e: RsEvent?) {
        e?.consumed = true
        tapCounter++
        tapCounterResetMs = 10000f
        // Trace: taps 1 and 2 play the tap sound; tap 3 within the timer, with no threat, resets
        // the count and turns the request on with only the powerup sound; the next tap turns it
        // off and plays the tap sound. With canBeBig false every tap only makes the tap sound.
        var isBig = false
        if (canBeBig) {
            if (tapCounter >= 3 && !isBigThreat) {
                isBig = true
                tapCounter = 0
            }
            if (isBig || isBigRequest) {
                bigAction()
                if (!isBigRequest) makeTapSound() //have mario sound instead of tap sound
                return
            }
        }
        makeTapSound()
    }

    private fun bigAction() {
        // The powerup sound plays only when switching the request on.
        if (!isBigRequest)
            makeMarioSound("mario_powerup")
        isBigRequest = !isBigRequest
        validateBig()
    }

    /**
     * Show toast
     */
    protected open fun doToast() {}
    fun requestToast() {
        doToast()
    }

    private fun makeMarioSound(linkageId: String) {
        val soundPool = landscapeView.yostage.soundPool ?: error("Required value was null.")
        val sound = soundPool.load("yolib/$linkageId")
        // Pan maps screenX from 0..width to -1..1. Volume 0.4 is scaled by (identityVolumeZ /
        // myWorldZ)^2, e.g. twice the identity depth gives 0.1; both are clamped. Throws if the
        // stage has no sound pool.
        val pan = screenX / landscapeView.width * 2 - 1
        var volume = 0.4f
        if (!streetLife.identityVolumeZ.isNaN()) {
            volume *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (myWorldZ * myWorldZ)
        }
        sound.pan = kotlin.math.min(1f, kotlin.math.max(-1f, pan))
        sound.volume = kotlin.math.min(1f, kotlin.math.max(0f, volume))
        sound.play()
    }

    companion object {
        const val SYMBOL_SCALE = 0.35f
        /**
         * Shared by every instance, so names run man-0, man-1 and so on in creation order.
         */
        @JvmField
        protected var ourManNameCounter = 0
    }

    init {
        name = "man-" + ourManNameCounter
        ourManNameCounter++
        autoDisposeOnExit = true
    }

    private var tapCounter = 0
    /**
     * After that amount of time we reseting tapCounter in ms
     */
    private var tapCounterResetMs = -1f
}
