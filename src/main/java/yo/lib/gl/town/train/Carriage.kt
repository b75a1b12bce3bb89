/*
 * Draws one passenger carriage of a train, working on named children of the carriage's display
 * container. The constructor looks up those parts, scales attachX and wheelRadius by the view's
 * vector scale and reads the wheels. randomise tints the wall with the train's carriage colour,
 * shows or hides the doorways according to first, last and the train's haveDoorways, and seats
 * random passengers. doUpdateLight recolours the body, wheels and glass for the carriage's
 * distance and for day or darkness. tick turns the wheels by the train's speed.
 */
package yo.lib.gl.town.train

import rs.lib.gl.atlas.SpriteTree
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.man.Man

class Carriage(train: PassengerTrain, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject, private val passengerFactory: PassengerFactory) : Van(train, landscapeView, dob) {
    var first: Boolean = false
    var last: Boolean = false

    private val body: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject

    private val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    private val lightCt: FloatArray
    val airCt: FloatArray
    val v: FloatArray

    /**
     * Each lookup is cast to a non-null type, so a missing named child makes construction throw.
     */
    init {
        airCt = ColorMatrix.identity()
        v = ColorMatrix.identity()
        body = getContainer().getChildByNameOrNull("body") as DisplayObjectContainer
        leftDoorway = body.getChildByNameOrNull("leftDoorway") as DisplayObject
        rightDoorway = body.getChildByNameOrNull("rightDoorway") as DisplayObject
        glass = getContainer().getChildByNameOrNull("glass") as DisplayObject
        backGlass = getContainer().getChildByNameOrNull("backGlass") as DisplayObject
        backWall = getContainer().getChildByNameOrNull("backWall") as DisplayObject
        wall = body.getChildByNameOrNull("wall") as DisplayObject
        top = body.getChildByNameOrNull("top") as DisplayObject
        label = body.getChildByNameOrNull("label") as DisplayObject
        lightCt = ColorMatrix.identity()
        val vectorScale = landscapeView.vectorScale
        attachX = (349.55f * vectorScale)
        wheelRadius = (14.5f * vectorScale)
        top.setColorLight(8947848)
        label.alpha = 0.8f
        readWheels(getContainer())
    }

    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val man: Man = passengerFactory.randomisePassenger()
        man.autodispose = true
        // Passengers are inserted at the index of the glass, which pushes the glass above them so
        // they show through it.
        val index = getContainer().getChildIndexByName("glass")
        if (index == -1) error("glass not found in the Carriage")
        man.x = (x)
        man.y = (y)
        man.direction = direction
        // Passengers are placed below the glass layer
        getContainer().addChildAt(man, index)
    }

    /**
     * Five seat pairs, 47 units apart, each seat filled with chance 0.9 × density. At density 1
     * each seat fills 90% of the time. For i = 0, the left seat falls at x 85.65–89.65 and faces
     * direction 2, and the right seat falls at 110–114 and faces direction 1. All positions are
     * multiplied by vectorScale before the passenger is placed.
     */
    private fun randomisePassengers() {
        val pixelsPerMeter = landscapeView.vectorScale
        val train = train as PassengerTrain
        val passengerDensity = train.passengerDensity
        val dx = 47f
        for (i in 0 until 5) {
            if (Math.random() < 0.9f * passengerDensity) {
                val x = 85.65f + i * dx + 4 * Math.random()
                addRandomPassenger((x * pixelsPerMeter).toFloat(), (-48f) * pixelsPerMeter, 2)
            }
            if (Math.random() < 0.9f * passengerDensity) {
                val x = 114f + i * dx - 4 * Math.random()
                addRandomPassenger((x * pixelsPerMeter).toFloat(), (-48f) * pixelsPerMeter, 1)
            }
        }
    }

    override fun doTapDown() {
        if (train.state == 1 || train.state == 3) {
            startSound("bus_applause", 10f)
        } else {
            startSound("bus_ouch", 10f)
        }
    }

    /**
     * lightCt comes from the distance alone, while airCt uses the "light" variant. The glass tint
     * v is built differently in darkness and by day, then multiplied with airCt into the glass's
     * transform.
     */
    override fun doUpdateLight() {
        val distanceToCamera = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(lightCt, distanceToCamera)
        stageModel.findColorTransform(airCt, distanceToCamera, "light")
        body.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555
        val ct = glass.requestColorTransform()
        if (stageModel.light.isDarkForHuman()) {
            ColorMatrix.setOffsetRgb(v, 9207617, 0.1f)
            ColorMatrix.multiply(v, airCt, ct)
        } else {
            ColorMatrix.setFromRgb(v, 7571852, 0.3f)
            ColorMatrix.multiply(v, airCt, ct)
        }
        glass.applyColorTransform()
    }

    fun getBody(): DisplayObjectContainer {
        return body
    }

    fun getGlass(): DisplayObject {
        return glass
    }

    /**
     * first and last must already be set, because they decide which doorway stays hidden at each
     * end of the train.
     */
    fun randomise() {
        val ct2 = wall.requestColorTransform()
        val ptrain = train as PassengerTrain
        ColorMatrix.setColor(ct2, ptrain.carriageColor)
        wall.applyColorTransform()
        leftDoorway.isVisible = !first && ptrain.haveDoorways
        rightDoorway.isVisible = !last && ptrain.haveDoorways
        ptrain.carriageColor
        randomisePassengers()
    }

    /**
     * The wheel angle advances by dt × vx × dxToAngleFactor, negated, so both wheels turn together
     * with the train's speed.
     */
    override fun tick(dt: Long) {
        val v = train.vx
        val d = -(dt * v) * dxToAngleFactor
        wheel1RotatedPart?.rotation = (wheel1RotatedPart?.rotation ?: 0.0f) + d
        wheel2RotatedPart?.rotation = (wheel2RotatedPart?.rotation ?: 0.0f) + d.toFloat()
        super.tick(dt)
    }
}
