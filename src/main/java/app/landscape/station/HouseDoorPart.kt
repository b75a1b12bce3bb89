/*
 * Sets up a station house with three rooms, a door on the third room, and two tappable props that
 * start actions on the landscape's men controller. Rooms and the door are built in doAddRooms. The
 * props are added in doInit after the superclass has initialised.
 */
package app.landscape.station

import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rect2
import rs.lib.mp.display.RsEvent
import rs.lib.mp.x.EventListener
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseDoorPart(path: String, distance: Float) : SimpleHousePart(path, distance) {

    /**
     * The listeners are held as fields, so the same instances stay registered on each prop's
     * onTap.
     */
    private val cockTapListener = EventListener<RsEvent> { _ ->
        playCockAction()
    }
    private val scissorsTapListener = EventListener<RsEvent> { _ ->
        playScissorsAction()
    }
    lateinit var door: Door

    private fun playCockAction() {
        (landscape as StationLandscape).menController.playCock()
    }

    private fun playScissorsAction() {
        (landscape as StationLandscape).menController.playScissors()
    }

    override fun doAddRooms() {
        val myHouse = this.myHouse
        val f = myHouse.roomFactory
        f.livingEmpty("w1")
        f.livingClassic("w2")
        val w3 = f.livingEmpty("w3")
        // The door is attached to room w3 and gets its sounds, entry point, entry radius, a 90
        // degree maximum angle and pivot axis 1.
        val door = Door(w3)
        this.door = door
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-03"
        door.enterScreenPoint = Point2(383f * vectorScale, 1154f * vectorScale)
        door.enterRadius = 8
        door.controller.setMaxAngle(90f)
        door.controller.pivotAxis = 1
        w3.addChild(door)
    }

    override fun doInit() {
        super.doInit()
        val cockPart = StaticObjectPart("cock", distance)
        cockPart.interactive = true
        // The hit square is centred on the prop's origin. With vectorScale 1, it spans from -50 to
        // 50 on each axis.
        val w = 100f * vectorScale
        cockPart.hitRect = Rect2(-w / 2, -w / 2, w, w)
        cockPart.onTap.addListener(cockTapListener)
        add(cockPart)

        val scissorsPart = StaticObjectPart("scissors", distance)
        scissorsPart.interactive = true
        scissorsPart.hitRect = Rect2(-w / 2, -w / 2, w, w)
        scissorsPart.onTap.addListener(scissorsTapListener)
        add(scissorsPart)
    }
}
