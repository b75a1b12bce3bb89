package yo.lib.gl.stage.landscape

/**
 * Root of a landscape's part tree: its content container is the landscape itself, and its view is
 * the landscape's view. Landscape.init() initializes it, once the landscape has its stage.
 */
class LandscapeRootPart(landscape: Landscape) : LandscapePart(null as String?) {
    init {
        name = "root"
        this.landscape = landscape
        _contentContainer = landscape
    }

    override val view: LandscapeView
        get() = landscape.view

    override fun doAttachDob() {
        dob = landscape
    }

    override fun doDetachDob() {
    }
}
