package yo.lib.gl.town.man

import app.color.HslColor
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.RandomUtil
import yo.lib.gl.town.creature.ArmatureBody

/**
 * The body of a man: the colours and items every figure shares (skin, hair, hat, glasses, medical
 * mask, helmet, umbrella), its hands and how it sits; subclasses dress the armature.
 */
abstract class ManBody(private val man: Man, armatureFactory: ArmatureFactory) : ArmatureBody(man, armatureFactory) {
    @JvmField
    var skinTone = 0xf0c8a0
    @JvmField
    var skinColor = 0xf0c8a0
    @JvmField
    var hairColor = 0x3b2a1a
    @JvmField
    var hatIndex = -1
    @JvmField
    var hatColor = -1
    @JvmField
    var coatColor = 0xffffff
    @JvmField
    var shirtColor = 0xffffff
    @JvmField
    var shoeColor = 0x303030
    @JvmField
    var glasses = NO_GLASSES
    @JvmField
    var medMask = false
    @JvmField
    var hasHelmet = false
    @JvmField
    var primaryHandBehavior = -1
    @JvmField
    var primaryHandSide = "Right"
    @JvmField
    var umbrellaBackground = 0x202020
    @JvmField
    var umbrellaForeground = 0xffffff
    @JvmField
    var umbrellaStyle = "plain"
    @JvmField
    var sitFrontPostureCount = 1
    @JvmField
    var sitFrontPostureNewspaperIndex = -1
    /**
     * The man reads a newspaper while he sits.
     */
    @JvmField
    var newspaper = false
    protected val tempHsl = HslColor()

    /**
     * Picks the looks; subclasses add their clothes.
     */
    open fun randomise() {
        randomiseSkin()
    }

    protected fun randomiseSkin() {
        skinTone = RandomUtil.pickInt(SKIN_TONES)
        skinColor = skinTone
        primaryHandSide = if (Math.random() < 0.5) "Left" else "Right"
    }

    protected fun randomiseGlasses() {
        val r = Math.random()
        glasses = if (r < 0.1) GLASSES else if (r < 0.15 && man.weather.temperature.value > 15) SUN_GLASSES else NO_GLASSES
    }

    /**
     * Medical masks are worn by one man in twenty, and only when the stage has its share of them.
     */
    protected fun randomiseMedMask() {
        medMask = Math.random() < 0.05 * man.landscapeView.stageModel.medMaskPercent
    }

    protected fun addHelmet(bone: Bone) {
        bone.addDobOrNull("helmet")
    }

    protected fun getPrimaryHandSide(armature: Armature): String {
        return primaryHandSide
    }

    open fun getPrimaryHandName(a: Armature): String {
        return if (primaryHandBehavior == HAND_DOWN) "HandDown" else "Hand" + getPrimaryHandSide(a)
    }

    open fun getUmbrellaSideHandName(a: Armature): String {
        return getPrimaryHandName(a)
    }

    /**
     * Fills the umbrella bone: the canopy in the background colour, its pattern in the foreground.
     */
    open fun doCreateUmbrellaContent(bone: Bone, umb: DisplayObjectContainer?) {
        bone.addWithColor("umbrella", umbrellaBackground)
        if (umbrellaStyle != "plain") bone.addWithColor(umbrellaStyle, umbrellaForeground)
    }

    override fun buildArmature(name: String): Armature {
        val a = armatureFactory.buildArmature(name)
        val umbrella = a.findBoneOrNull("Umbrella")
        if (umbrella != null) doCreateUmbrellaContent(umbrella, umbrella.getDisplay() as? DisplayObjectContainer)
        reflectUmbrellaState(a)
        return a
    }

    /**
     * Shows the umbrella in its hand while the man holds one, and that hand's free pose otherwise.
     */
    fun reflectUmbrellaState() {
        val a = currentArmature ?: return
        reflectUmbrellaState(a)
    }

    private fun reflectUmbrellaState(a: Armature) {
        val held = man.isUmbrellaSelected
        a.findBoneOrNull("Umbrella")?.setVisible(held)
        a.findBoneOrNull("HandUmbrella")?.setVisible(held)
        a.findBoneOrNull(getUmbrellaSideHandName(a))?.setVisible(!held)
    }

    /**
     * Sits the man in one of the front postures; the newspaper one only when allowed.
     */
    fun randomiseSitPosture(allowNewspaper: Boolean) {
        val a = selectArmature("SitFront") ?: return
        var index = (Math.random() * sitFrontPostureCount).toInt()
        if (index == sitFrontPostureNewspaperIndex && !allowNewspaper) index = (index + 1) % sitFrontPostureCount
        newspaper = index == sitFrontPostureNewspaperIndex
        a.animation.gotoAndStop("posture" + (index + 1))
    }

    companion object {
        const val NO_GLASSES = 0
        const val GLASSES = 1
        const val SUN_GLASSES = 2
        const val HAND_MOTION = 0
        const val HAND_DOWN = 1
        private val SKIN_TONES = intArrayOf(0xf0c8a0, 0xe8b890, 0xd09870, 0xa87050, 0x555555)
    }
}
