package app.landscape.station

import app.core.Scaler
import rs.lib.mp.display.Point2
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.BirdsPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.model.ILandscapeModel
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.sound.station.StationSoundController

/**
 * The railway station: a platform street with houses and the terminal behind it, trains on the
 * track, passengers who wait for them and get off them, benches and lanterns, and the station
 * sounds.
 */
class StationLandscape : Landscape() {
    lateinit var buildings: Buildings
        private set
    private lateinit var street: StationStreet
    private lateinit var trainTrack: TrainTrackPart
    lateinit var windModel: DynamicWindModel
        private set
    private var soundController: StationSoundController? = null

    /**
     * Brings a passenger train in to the platform; scripted scenes call it.
     */
    @JvmField
    val stationPart = StationPart()

    inner class StationPart {
        fun start() {
            trainTrack.spawnStationTrain()
        }
    }

    /**
     * The station's model: its ground projection is the platform street's.
     */
    @JvmField
    val model = Model()

    inner class Model : ILandscapeModel {
        val projector: Scaler?
            get() = street.projector
    }

    val menController: StationMenController
        get() = street.getMenController() as StationMenController

    fun getStreet(): StationStreet = street

    /**
     * A house on the platform with a door to the street at x (vector units).
     */
    class DoorHouse(path: String, private val doorX: Float) : SimpleHousePart(path, HOUSE_DISTANCE) {
        lateinit var door: Door

        override fun doAddRooms() {
            val f = myHouse.roomFactory
            val room = f.oneWindow("w1", Room.TYPE_LIVING)
            door = Door(room)
            door.enterScreenPoint = Point2(doorX * vectorScale, DOOR_Y * vectorScale)
            door.enterRadius = 8
            room.addChild(door)
        }
    }

    /**
     * The station terminal with its three doors.
     */
    class Terminal(path: String) : SimpleHousePart(path, HOUSE_DISTANCE) {
        lateinit var door1: Door
        lateinit var door2: Door
        lateinit var door3: Door

        override fun doAddRooms() {
            val room = myHouse.roomFactory.oneWindow("w1", Room.TYPE_SHOP)
            door1 = addDoor(room, "door1", 640f)
            door2 = addDoor(room, "door2", 700f)
            door3 = addDoor(room, "door3", 760f)
        }

        private fun addDoor(room: Room, name: String, x: Float): Door {
            val door = Door(room, name)
            door.enterScreenPoint = Point2(x * vectorScale, DOOR_Y * vectorScale)
            door.enterRadius = 8
            room.addChild(door)
            return door
        }
    }

    class Buildings : LandscapePart() {
        val house1 = HouseDoorPart("house1", HOUSE_DISTANCE)
        val house2 = DoorHouse("house2", 200f)
        val house3 = DoorHouse("house3", 520f)
        val terminal = Terminal("terminal")
        val house4 = DoorHouse("house4", 900f)
        val house5 = DoorHouse("house5", 1050f)

        init {
            add(house1)
            add(house2)
            add(house3)
            add(terminal)
            add(house4)
            add(house5)
        }
    }

    override fun doInit() {
        val view = LandscapeView(this)
        this.view = view
        view.setParallaxFocalLength(1.0f)
        view.setParallaxDistanceToLand(400f)
        view.addSkyPart(ClassicSkyPart("sky"))
        val land = LandPart("land")
        view.addLandPart(land)
        val book = SpriteTreeSeasonBook("seasonBook")
        land.add(book)

        windModel = DynamicWindModel()
        windModel.setStageModel(stageModel)
        windModel.setPlay(isContentPlay)

        buildings = Buildings()
        book.add(buildings)
        book.add(LocationLabelPart("locationLabel", HOUSE_DISTANCE))
        // the street comes first: the track's trains take their passengers from the street's men
        street = StationStreet("street")
        book.add(street)
        trainTrack = TrainTrackPart()
        book.add(trainTrack)
        book.add(StationPumpkinPart())
        val birds = BirdsPart(300f, "birds", null)
        birds.setVectorHeight(300f)
        book.add(birds)

        if (stageModel.soundManager != null) {
            val controller = StationSoundController(stageModel, windModel)
            controller.setPlay(isContentPlay)
            controller.start()
            soundController = controller
        }
    }

    override fun doContentPlay(b: Boolean) {
        super.doContentPlay(b)
        windModel.setPlay(b)
        soundController?.setPlay(b)
    }

    override fun doDispose() {
        windModel.dispose()
        soundController?.dispose()
        super.doDispose()
    }

    companion object {
        const val HOUSE_DISTANCE = 300f
        /**
         * The doors open onto the platform at this height, vector units.
         */
        const val DOOR_Y = 1154f
    }
}
