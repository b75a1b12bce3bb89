/*
 * Builds the street life for a station landscape: one street, four benches, a flower decoration,
 * lanterns, three wait areas and eight doors where men enter and leave. doCreatePreloadTask must
 * run before doStart, because doStart reads the sprite tree and armature factories from the task
 * it stores. Stage model changes show or hide the first bench against the garland flag. The "w"
 * and "e" special events walk a boy along the street or seat a gentleman on a bench. Train
 * passengers start at wait-area entrances and walk to a street end or a gate, and
 * disposeWaitingMen clears the waiting crowd.
 */
package app.landscape.station

import android.widget.Toast
import app.core.Scaler
import yo.host.HostManager
import rs.lib.mp.FloatRange
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.bench.ManBenchScript
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea

class StationStreet(path: String): StreetLife(path) {
    private lateinit var firstBench: StreetBenchPart
    private lateinit var actorsPreloadTask: ClassicTownActorsPreloadTask
    /**
     * The only road; doStart and getRoads share this array, and later code casts roads[0] back to
     * Street, so it must stay first.
     */
    private val streetRoads = arrayOf<Road>(Street(0f, 1200f, 780f, 790f))
    /**
     * No intersections, because there is only one street.
     */
    private val intersectionList = emptyArray<Intersection>()
    /**
     * Returning null leaves this street without a motorbikes controller.
     */
    override fun doCreateMotorbikesController(): MotorbikesController? {
        return null
    }

    override fun doCreateGhostsController(): GhostsController {
        val result = GhostsController(this)
        // Four fixed landscape points given to the ghosts controller as its vectorPoints.
        result.vectorPoints = arrayOf(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        return result
    }

    override fun doCreateMenController(): MenController {
        return StationMenController(this)
    }

    override fun doCreatePreloadTask(): Task2 {
        // Stored because doStart later takes the sprite tree and the armature factory collection
        // from this same task.
        actorsPreloadTask = ClassicTownActorsPreloadTask(yostage)
        return actorsPreloadTask
    }

    /**
     * Only "w" and "e" return true; any other string, including null, returns false.
     */
    override fun doSpecialEvent(event: String?): Boolean {
        if (event == "w") {
            onWalkEvent()
            return true
        }
        if (event == "e") {
            onSitEvent()
            return true
        }
        return false
    }

    private fun onSitEvent() {
        sitGentlemanOnBench()
    }

    private fun onWalkEvent() {
        walkBoyAcrossStreet()
    }


    override fun doStageModelChange(delta: YoStageModelDelta) {
        super.doStageModelChange(delta)

        // Benches hide while garlands show, so visible is false whenever newYearMonitor wants
        // garlands.
        var visible = !stageModel.newYearMonitor.toShowGarlands()
        firstBench.visible = visible
        // Returns early when the bench's registration already matches, so addBench or removeBench
        // runs only on a real change.
        if (haveBench(firstBench) == visible) return
        if (visible) {
            addBench(firstBench)
        } else {
            removeBench(firstBench)
        }
    }

    /**
     * For use in special events
     */
    fun sitGentlemanOnBench() {
        val menController = menController
        val man = menController.factory.createMan("gentleman")
        man.randomise()
        // Takes the second entry of streetBenches; doStart adds benches in the order bench1 to
        // bench4, and skips bench1 while garlands show.
        val bench = streetBenches[1] as StreetBenchPart
        addActor(man)
        val seat = bench.reserveSeat(man)
        // reserveSeat gives null when no seat is free; a short toast is then posted to the host,
        // and the gentleman gets no script.
        if (seat == null) {
            HostManager.getInstance().postToHost { Toast.makeText(HostManager.getInstance().context, "Bench - no vacant seats", Toast.LENGTH_SHORT).show() }
            return
        }
        val script = ManBenchScript(bench, seat)
        script.startSitting = true
        seat.man.runScript(script)
    }

    override fun doStart() {
        myActorsSpriteTree = actorsPreloadTask.spriteTree
        myArmatureFactoryCollection = actorsPreloadTask.armatureFactoryCollection
        roads = streetRoads.toList()
        intersections = intersectionList.toList()
        initMap(streetRoads, intersectionList)
        // The Scaler becomes the street projector: two curve points and a length of 760, all
        // multiplied by vectorScale, with scaling turned off.
        val curve = Scaler()
        curve.setupCurve(1163f * vectorScale, 790f * vectorScale, 1172f * vectorScale, 778f * vectorScale)
        curve.setLength(760f * vectorScale)
        curve.setScaleEnabled(false)
        projector = curve
        val land = landscape as StationLandscape
        var x = 1165f
        // The lantern x of 1165 is scaled, passed through the curve's solveOffset and then divided
        // by pixelsPerMeter, so Lanterns receives meters.
        x = curve.solveOffset(x * view.vectorScale)
        val lanterns = Lanterns(4, x / view.pixelsPerMeter, land.windModel)
        add(lanterns)
        val road = roads[0] as Street
        // identityVolumeZ takes the street's z2.
        identityVolumeZ = road.z2
        // All benches and the flowers share a z and pseudo-z of 791, and every seat sits at screen
        // y 1150, both multiplied by vectorScale.
        val benchZ = 791 * vectorScale
        val seatY = 1150 * vectorScale

        // first bench
        var part: StreetBenchPart = StreetBenchPart(this, road, "bench1", 170f, 2)
        part.z = benchZ
        part.setPseudoZ(benchZ)
        part.seatSaturateMaxChance = 0.5f
        part.seatScreenY = seatY
        // Each bench gets its own screen x band in scaled units; here it is 320 to 340 times
        // vectorScale.
        part.screenXRange = FloatRange(320 * vectorScale, 340 * vectorScale)
        add(part)
        val notGarlands = !stageModel.newYearMonitor.toShowGarlands()
        part.visible = notGarlands
        if (notGarlands) {
            addBench(part)
        }
        // Kept for doStageModelChange; because it is lateinit, doStageModelChange throws if it
        // reaches this field before doStart has run.
        firstBench = part
        part = StreetBenchPart(this, road, "bench2", 170f, 2)
        part.goodWeatherOnly = false
        part.z = benchZ
        part.setPseudoZ(benchZ)
        part.seatSaturateMaxChance = 0.5f
        part.seatScreenY = seatY
        part.screenXRange = FloatRange(489 * vectorScale, 512 * vectorScale)
        add(part)
        addBench(part)

        // third bench
        part = StreetBenchPart(this, road, "bench3", 170f, 2)
        part.goodWeatherOnly = false
        part.z = benchZ
        part.setPseudoZ(benchZ)
        part.seatSaturateMaxChance = 0.5f
        part.seatScreenY = seatY
        part.screenXRange = FloatRange(592 * vectorScale, 612 * vectorScale)
        add(part)
        addBench(part)

        // 4th bench
        part = StreetBenchPart(this, road, "bench4", 170f, 2)
        part.goodWeatherOnly = false
        part.z = benchZ
        part.setPseudoZ(benchZ)
        part.seatSaturateMaxChance = 0.5f
        part.seatScreenY = seatY
        part.screenXRange = FloatRange(874 * vectorScale, 905 * vectorScale)
        add(part)
        addBench(part)
        val flower = StaticObjectPart("flowers", 170f)
        add(flower)
        flower.setPseudoZ(benchZ)
        // Three wait areas span x 110–365, 450–640 and 800–1000 (times vectorScale) over the full
        // depth from road.z1 to road.z2.
        waitAreas.add(WaitArea(this, road, 110 * vectorScale, road.z1, 365 * vectorScale, road.z2))
        waitAreas.add(WaitArea(this, road, 450 * vectorScale, road.z1, 640 * vectorScale, road.z2))
        waitAreas.add(WaitArea(this, road, 800 * vectorScale, road.z1, 1000 * vectorScale, road.z2))
        setUpDoorLocations()
    }

    /**
     * Registers all eight doors (five houses and three terminal doors) on the one street, each as
     * both a gate and an entrance.
     */
    private fun setUpDoorLocations() {
        val road = streets[0]
        val landscape = landscape as StationLandscape
        val doors = arrayOfNulls<StreetDoorLocation>(8)
        doors[0] = StreetDoorLocation(this, landscape.buildings.house1.door, "house1", road, null)
        doors[1] = StreetDoorLocation(this, landscape.buildings.house2.door, "house2", road, null)
        doors[2] = StreetDoorLocation(this, landscape.buildings.house3.door, "house3", road, null)
        doors[3] = StreetDoorLocation(this, landscape.buildings.terminal.door1, "terminal1", road, null)
        doors[4] = StreetDoorLocation(this, landscape.buildings.terminal.door2, "terminal2", road, null)
        doors[5] = StreetDoorLocation(this, landscape.buildings.terminal.door3, "terminal3", road, null)
        doors[6] = StreetDoorLocation(this, landscape.buildings.house4.door, "house4", road, null)
        doors[7] = StreetDoorLocation(this, landscape.buildings.house5.door, "house5", road, null)
        doors.forEach {
            // The array starts as nulls, and all eight slots are filled above; !! asserts that
            // before each door is registered.
            it!!
            addGateLocation(it)
            addEntranceLocation(it)
        }
    }

    /**
     * Returns the backing array itself, so callers share it with doStart's roads setup.
     */
    fun getRoads(): Array<Road> {
        return streetRoads
    }

    fun spawnPassengersFromTrain(train: PassengerTrain) {
        val passengerDensity = train.passengerDensity
        val max = 12
        // The count is passengerDensity times 12, truncated: density 0.5 gives 6 men, 0.99 gives
        // 11, and only 1.0 or more gives 12.
        val count = (passengerDensity * max).toInt()
        for (i in 0 until count) {
            val man = menController.createRandomMan()
            // Math.random() stays below 1, so the index is always below waitAreas.size.
            val index = (Math.random() * waitAreas.size).toInt()
            val location = waitAreas[index].randomizeEntranceLocation()
            val laneSide: Int
            val targetLocation =
                    if (Math.random() < 0.3) {
                        val road = roads[0] as Street
                        // checkNotNull throws if stage is null.
                        laneSide = if (location.x < checkNotNull(stage).width / 2f) {
                            1
                        } else {
                            2
                        }
                        menController.randomiseStreetEntrance(road, laneSide)
                    } else {
                        randomiseGate()
                    }
            val script = ManRouteScript(man, menController.router.buildRoute(location, targetLocation))
            man.runScript(script)
        }
    }

    fun disposeWaitingMen() {
        // Every wait area drops all its men.
        for (i in waitAreas.indices) {
            val area = waitAreas[i]
            area.disposeAllMen()
        }
        for (i in benches) {
            for (seat in i.seats) {
                // Each occupied seat's man is disposed on a 50% draw, so about half the seated men
                // stay.
                if (seat.man != null && seat.occupied && Math.random() < 0.5) {
                    seat.man.dispose()
                }
            }
        }
    }

    /**
     * for use in special events
     */
    private fun walkBoyAcrossStreet() {
        val menController = menController
        val man = menController.factory.createMan("boy")
        man.randomise()
        val road = streets[0]
        // Source at x 340 and target at x 820 (scaled) share one random z, so the boy walks along
        // x at a single depth.
        val source = StreetLocation()
        source.road = road
        source.x = 340 * vectorScale
        source.z = road.randomiseZ()
        val target = StreetLocation()
        target.x = 820 * vectorScale
        target.z = source.z
        target.road = road
        val route = menController.randomiseRoute(source, target)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }
}
