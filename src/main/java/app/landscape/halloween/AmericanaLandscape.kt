package app.landscape.halloween

import app.core.Scaler
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.BirdsPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.model.ILandscapeModel
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.sound.americana.AmericanaSoundController

/**
 * An American small town at the edge of the fields: trees, the water tower with the location's
 * name, the water pump, the town's lit windows far off, Halloween pumpkins, birds and its sounds.
 */
class AmericanaLandscape : Landscape() {
    /**
     * The landscape's model: the ground projection of its foreground.
     */
    @JvmField
    val model = Model()

    class Model : ILandscapeModel {
        var projector: Scaler? = null
    }

    private lateinit var windModel: DynamicWindModel
    private var soundController: AmericanaSoundController? = null

    override fun doInit() {
        val view = LandscapeView(this)
        this.view = view
        view.setParallaxFocalLength(1.0f)
        view.setParallaxDistanceToLand(500f)
        view.addSkyPart(ClassicSkyPart("sky"))
        val land = LandPart("land")
        view.addLandPart(land)
        val book = SpriteTreeSeasonBook("seasonBook")
        land.add(book)

        // The foreground ground runs from y 1150 near to 775 far, in vector units.
        val s = view.vectorScale
        val projector = Scaler()
        projector.setupCurve(1061f * s, 1150f * s, 1179f * s, 775f * s)
        projector.setLength(760f * s)
        projector.setScaleEnabled(false)
        model.projector = projector

        windModel = DynamicWindModel()
        windModel.setStageModel(stageModel)
        windModel.setPlay(isContentPlay)

        book.add(OzerkiPart())
        book.add(TreesPart())
        book.add(WaterTowerPart())
        book.add(WaterPumpPart())
        book.add(AmericanaPumpkinPart())
        val birds = BirdsPart(300f, "birds", null)
        birds.setVectorHeight(300f)
        book.add(birds)

        if (stageModel.soundManager != null) {
            val controller = AmericanaSoundController(stageModel, windModel)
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
}
