/*
 * Draws the selected location's name as grey text on a static object and tints it to match the
 * scene's lighting at the part's distance. The text field is created on attach and removed on
 * detach. doUpdate refills and recentres it, so it needs doAttach to have run first.
 */
package app.landscape.station

import app.text.field.TextField
import rs.lib.mp.w.ColorMatrix
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta

class LocationLabelPart(path: String, distance: Float) : StaticObjectPart(path, distance) {
    private lateinit var myTxt: TextField
    private var colorTransform: FloatArray = ColorMatrix.identity()
    private var textScale = 1f

    init {
        // The "light" material matches the lookup in doUpdate.
        material = "light"
    }

    override fun doAttach() {
        val mediumFontStyle = checkNotNull(yostage.mediumFontStyle)
        val txt = TextField(mediumFontStyle)
        txt.also { myTxt = it
            // The scale makes the font render at 14 * vectorScale. For example, vectorScale 1 and
            // font size 28 give 0.5. Letter spacing is divided by the same scale, so the spacing
            // on screen stays 1.5 * vectorScale.
            textScale = 14 * vectorScale / mediumFontStyle.size
            it.scaleX = textScale
            it.scaleY = textScale
            it.filtering = 2
            it.letterSpacing = vectorScale*1.5f/textScale
            it.color = 0x777777

        }
        contentContainer.addChild(txt)
        super.doAttach()
    }

    override fun doDetach() {
        contentContainer.removeChild(myTxt)
        super.doDetach()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        super.doStageModelChange(delta)
    }

    override fun doUpdate() {
        super.doUpdate()
        val info = stageModel.location.getSelectedInfo()
        val text = info?.nameOrServerName ?: "?"
        myTxt.text = text
        // Centres the text in a box of 201.5 by 18.95 units, scaled by vectorScale, using the
        // text's scaled size.
        myTxt.x = vectorScale * 201.5f / 2 - myTxt.width * textScale / 2
        myTxt.y = vectorScale * 18.95f / 2 - myTxt.height * textScale / 2
        val m = myTxt.requestColorTransform()
        // The text colour matrix is reset to grey on every update and then multiplied by the
        // distance-dependent light transform, so tints never build up.
        ColorMatrix.setFromRgb(m, 0x777777)
        stageModel.findColorTransform(colorTransform, distance, "light")

        ColorMatrix.multiply(m, colorTransform)

        myTxt.applyColorTransform()
    }
}
