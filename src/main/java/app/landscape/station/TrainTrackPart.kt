/*
 * Runs one train at a time on the station's tunnel track. doCreatePreloadTask creates a
 * TrainActorsPreloadTask that supplies sprites and armatures, and doAfterAttach builds the
 * TrainFactory from them, so the preload must come first. nextTrainTime is a countdown in
 * milliseconds, with -1 meaning idle. The tick listener decrements it and spawns a train once it
 * drops below zero, placeTrain clears it, and the state listener rearms it with a random delay
 * when the train reports state 2. State 3 instead hands passengers to the street.
 */
package app.landscape.station

import rs.lib.gl.actor.NamedActorLink
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.Task2
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

class TrainTrackPart : LandscapePart(null, null, null) {
    /**
     * Assigned in doCreatePreloadTask; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trainCollectionPreloadTask: TrainActorsPreloadTask
    /**
     * Set in placeTrain and cleared only on state 2 and in doDetach; the onDisposed listener does
     * not clear it.
     */
    var currentTrain: Train? = null
    private var trainType: String? = null
    private lateinit var factory: TrainFactory
    /**
     * Counts trains spawned by the timer; a higher count raises the upper bound of later random
     * delays.
     */
    private var trainCount: Long = 0
    private val tunnelTrack = LandscapePart("track", "tunnelFront")
    var nextTrainTime: Long = -1

    init {
        add(tunnelTrack)
    }

    private fun getStartX(direction: Int): Float {
        // Direction 1 starts at the land's right edge; any other direction starts at x 0.
        return if (direction == 1) landscape.land.getWidth().toFloat() else 0F
    }

    private fun loadPassengers(train: Train) {
        val street = (landscape as StationLandscape).getStreet()
        if (train.getType() == "passenger") {
            val passengerTrain = train as PassengerTrain
            // Only passenger trains unload: waiting men are disposed first, then passengers are
            // spawned from the train.
            street.disposeWaitingMen()
            street.spawnPassengersFromTrain(passengerTrain)
        }
    }

    private fun spawnTankTrainNow() {
        spawnTankTrain()
    }

    // -1 picks a random delay
    private fun scheduleNextTrain(delayMs: Long) {
        nextTrainTime = if (delayMs == -1L) {
            // The upper bound is min(60, 30 + 5*trainCount) seconds: 30 s for the first train, 45
            // s after 3 trains, and capped at 60 s from 6 trains on. The lower bound is 5 s.
            RandomUtil.INSTANCE.randomLong(5000L, 60L.coerceAtMost(30 + 5 * trainCount) * 1000L, Float.NaN)
        } else {
            delayMs
        }
    }

    private fun spawnTrain(direction: Int, x: Float, type: String?) {
        val train = currentTrain
        train?.dispose()

        // A null or unknown type gives a passenger train 40% of the time and buildRandomTrain
        // otherwise.
        val trainInstance: Train = when (type) {
            "passenger" -> factory.buildPassengerTrain()
            "goods" -> factory.buildRandomTrain()
            else -> {
                if (Math.random() < 0.4) {
                    factory.buildPassengerTrain()
                } else {
                    factory.buildRandomTrain()
                }
            }
        }
        trainInstance.direction = direction
        // The stop point is -400 for direction 1 and 1600 otherwise, scaled by vectorScale.
        var stopX = if (direction == 1) -400F else 1600F
        if (trainInstance.getType() == "passenger") {
            trainInstance.setPreciseStopX(vectorScale * stopX)
        }
        // Passenger trains always get the stop point and speed 200; goods trains get the stop
        // point one time in ten at 200, and otherwise run at 300 with no stop set.
        var speed = 200
        if (trainInstance.getType() == "goods") {
            if (Math.random() < 0.1) {
                trainInstance.setPreciseStopX(stopX * vectorScale)
            } else {
                speed = 300
            }
        }
        // Speed is divided by 1000, so speed 300 with vectorScale 1 gives vx 0.3; preferredVx
        // copies that value.
        trainInstance.vx = speed * vectorScale / 1000L
        trainInstance.preferredVx = trainInstance.vx
        trainInstance.x = x
        placeTrain(trainInstance)
        trainInstance.start()
    }

    private fun placeTrain(train: Train) {
        // Clears any pending countdown so the tick listener cannot spawn a second train over this
        // one.
        nextTrainTime = -1L
        train.y = vectorScale * 1192F
        tunnelTrack.contentContainer.addChild(train)
        currentTrain = train
        // On dispose, both listeners are removed, so a disposed train no longer triggers
        // loadPassengers or rescheduling.
        train.onDisposed.addListener(object : EventListener<NamedActorLink?> {
            override fun onEvent(e: NamedActorLink?) {
                train.onDisposed.removeListener(this)
                train.onStateChange.removeListener(stateListener)
            }
        })

        train.onStateChange.addListener(stateListener)
        trainType = train.getType()
    }


    override fun doAfterAttach() {
        val landscape = this.landscape as StationLandscape
        val streetLife = landscape.getStreet()
        val menController = streetLife.getMenController()
        val manFactory = menController.getFactory()
        val view = this.view
        // Throws IllegalStateException if the preload task left spriteTree null.
        val spriteTree = checkNotNull(trainCollectionPreloadTask.spriteTree)
        val armatureFactoryCollection = trainCollectionPreloadTask.getArmatureFactoryCollection()
        val menDensityController = streetLife.getMenController().densityController
        factory = TrainFactory(view, spriteTree, armatureFactoryCollection, manFactory, menDensityController)
        stageModel.ticker.onTick.addListener(this.tickListener)
        // On attach, 20% of the time a train of random type appears at once at an x between -200
        // and 1200. Otherwise the first countdown is 20 s times a Gaussian draw; a negative result
        // spawns on the next tick, because the tick listener acts on any value below zero other
        // than -1.
        if (Math.random() < 0.2) {
            spawnTrain(if (Math.random() < 0.5) 1 else 2, RandomUtil.randomFloatBetween(-200F, 1200F), null)
        } else {
            scheduleNextTrain((RandomUtil.nextGaussian() * 20 * 1000L).toLong())
        }
    }

    override fun doCreatePreloadTask(): Task2? {
        val task = TrainActorsPreloadTask(this.landscape)
        trainCollectionPreloadTask = task
        return task
    }

    override fun doDetach() {
        // The ticker is unhooked before the train is disposed, so no spawn can fire during
        // teardown.
        stageModel.ticker.onTick.removeListener(tickListener)
        currentTrain?.dispose()
        currentTrain = null
    }

    override fun doSpecialEvent(code: String?): Boolean {
        // Code "q" spawns the textured tank train and reports the event as handled.
        if ("q" == code) {
            spawnTankTrainNow()
            return true
        }
        return false
    }

    fun onTrainTimer() {
        val direction = if (Math.random() < 0.5) 1 else 2
        val startX = getStartX(direction)
        val train = currentTrain
        if (train != null) {
            // With Flags.enabled, the current train is replaced by a fresh one; otherwise a
            // stopped train is restarted with releaseBoostStream(4000), and a moving train is left
            // alone.
            if (Flags.enabled) {
                train.dispose()
                spawnTrain(direction, startX, null)
            } else {
                if (train.isStopped) {
                    train.start()
                    train.releaseBoostStream(4000)
                }
            }
        } else {
            spawnTrain(direction, startX, null)
        }
    }

    fun spawnTankTrain() {
        currentTrain?.dispose()
        val train = factory.buildTextureTankTrain()
        train.setPreciseStopX(-160F * vectorScale)
        // vx is copied from preferredVx, so the train starts at 0.2*vectorScale per tick unit
        // instead of accelerating.
        train.preferredVx = 200 * vectorScale / 1000L
        train.vx = train.preferredVx
        train.x = 450F * vectorScale
        train.setPreciseStopX(Float.NaN)
        train.direction = 2
        train.x = 500F * vectorScale
        placeTrain(train)
        train.start()
    }

    fun spawnPassengerTrain() {
        if (Flags.enabled) {
            currentTrain?.dispose()
            val direction = if (Math.random() < 0.5) 1 else 2
            spawnTrain(direction, getStartX(direction), "passenger")
        }
    }

    fun spawnStationTrain() {
        currentTrain?.dispose()
        val train = factory.buildPassengerTrain()
        train.direction = 2
        train.setPreciseStopX((if (train.direction == 1) -400F else 1600F) * vectorScale)
        train.preferredVx = 400F * vectorScale / 1000L
        // With vx 0, zero station and steam timeouts, and no start call, the train stands at
        // 850*vectorScale until something starts it.
        train.vx = 0F
        train.setStationStopTimeout(0)
        train.setSteamIgnitionTimeout(0)
        train.x = 850F * vectorScale
        placeTrain(train)
    }

    fun spawnLeftPassengerTrain() {
        currentTrain?.dispose()
        val train = factory.buildPassengerTrain()
        train.direction = 2
        train.setPreciseStopX((if (train.direction == 1) -400F else 1600F) * vectorScale)
        train.preferredVx = 400F * vectorScale / 1000L
        train.vx = 0F
        train.setStationStopTimeout(0)
        train.setSteamIgnitionTimeout(0)
        // The setup matches spawnStationTrain, except the train is placed left of x 0 at
        // -800*vectorScale and started at once.
        train.x = -800F * vectorScale
        placeTrain(train)
        train.start()
    }

    private val tickListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event) {
                val delta = this@TrainTrackPart.stageModel.ticker.deltaMs
                // A value of -1 means idle; any other value counts down by the frame's deltaMs.
                if (this@TrainTrackPart.nextTrainTime != -1L) {
                    this@TrainTrackPart.nextTrainTime -= delta
                    if (this@TrainTrackPart.nextTrainTime < 0) {
                        this@TrainTrackPart.nextTrainTime = -1L
                        if (this@TrainTrackPart.currentTrain == null) {
                            val direction = if (Math.random() < 0.5) 1 else 2
                            // The train spawns 1500*vectorScale beyond the edge it enters from,
                            // unlike getStartX, which uses the edge itself.
                            val startX =
                                if (direction == 1) this@TrainTrackPart.landscape.land.getWidth() + 1500 * this@TrainTrackPart.vectorScale else -1500 * this@TrainTrackPart.vectorScale
                            this@TrainTrackPart.spawnTrain(direction, startX, null)
                            this@TrainTrackPart.trainCount++
                        } else {
                            // The countdown is already reset to -1, so when a train is still
                            // present the expiry is only recorded to Crashlytics and the spawn is
                            // not retried.
                            Crashlytics.recordException(IllegalStateException("currentTrain is not null"))
                        }
                    }
                }
            }
        }

    private val stateListener: EventListener<NamedActorLink?> =
        object : EventListener<NamedActorLink?> {
            override fun onEvent(e: NamedActorLink?) {
                // Throws if the event is null or is not a VehicleStateChangeEvent.
                val event = checkNotNull(e) as VehicleStateChangeEvent
                val train = event.actor as Train
                Log2.info("train state change, state=" + train.state)
                // State 3 unloads passengers at the street; state 2 frees the track and schedules
                // the next train with a random delay.
                if (event.getState() == 3) {
                    this@TrainTrackPart.loadPassengers(train)
                } else if (event.getState() == 2) {
                    this@TrainTrackPart.currentTrain = null
                    this@TrainTrackPart.scheduleNextTrain(-1L)
                }
            }
        }
}
