package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.color.ColorSpace
import app.core.random.Randomiser
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.MathUtil
import rs.lib.util.RandomUtil

/**
 * Builds a female figure in two phases: randomise() fills the fields below from the woman's
 * current temperature, and buildArmature() reads those fields to attach matching pieces to bones.
 * The armature shows whatever the fields hold when it is built, so randomise() has to run first
 * for new choices to appear.
 */
open class WomanBody(private val woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    init {
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
    }

    /**
     * hairIndex is a key into HAIR_INDEX_TO_ID. It stays SHORT (0) until randomise() picks another
     * style.
     */
    private var hairIndex = SHORT
    /**
     * The p-arrays are reused weight tables for weightedIndexUnseeded, sized by the counters in
     * the companion object. pHair has 5 slots and pShoe has 2.
     */
    private val pHair = FloatArray(HAIR_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = SHOE

    private var jacket = false
    private var coat = false
    private var blouse = false
    private var scarf = false
    private var collar = false

    /**
     * pNeckGarments has 3 slots: 0 for no neck piece, COLLAR = 1 and SCARF = 2, because
     * NECK_GARMENT_COUNT starts at 1.
     */
    private val pNeckGarments = FloatArray(NECK_GARMENT_COUNT)
    private var sleeves = false
    private var gloves = false
    private var jacketColor = 0xffffff
    private var blouseColor = 0xffffff
    private var strap = false
    private var strapColor = 0xffffff

    private val pSkirt = FloatArray(SKIRT_COUNT)
    /**
     * 0 means no skirt; SKIRT is 1 and MINI_SKIRT is 2, so this field can hold only one kind at a
     * time.
     */
    private var skirt = 0
    private var skirtColor = 0x303030
    private var glovesColor = 0xffffff

    /**
     * 0 means no bag; HAND_BAG is 1 and BIG_BAG is 2.
     */
    private var bag = 0
    /**
     * Each pair holds a weight and a result: 0.8 for no bag (0) and 0.1 each for HAND_BAG and
     * BIG_BAG.
     */
    var bagRandomiser = Randomiser(arrayOf(Pair(0.8f, 0), Pair(0.1f, HAND_BAG), Pair(0.1f, BIG_BAG)))
    private var bagColor = 0xffffff

    /**
     * Pieces are attached to the CoatBody bone in the order of these checks. Collar and scarf take
     * coatColor even when no coat is worn. Buttons are added without a colour whenever a coat or a
     * jacket is present.
     */
    private fun addBody(a: Armature) {
        val b = a.findBone("CoatBody")
        if (collar) b.addWithLight("collar", coatColor)
        if (scarf) b.addWithLight("scarf", coatColor)
        if (jacket) b.addWithLight("jacket", jacketColor)
        if (coat) b.addWithLight("coat", coatColor)
        if (blouse) b.addWithLight("blouse", blouseColor)
        if (skirt == SKIRT) {
            b.addWithLight("skirt", skirtColor)
        }
        if (skirt == MINI_SKIRT) {
            b.addWithLight("miniSkirt", skirtColor)
        }
        if (strap) {
            b.addWithLight("strap", strapColor)
        }
        if (coat || jacket) {
            b.addDobOrNull("buttons")
        }
    }

    /**
     * Face and skin take skinTone, while the brow takes hairColor. A glasses value other than
     * GLASSES or SUN_GLASSES adds no glasses.
     */
    private fun addFace(b: Bone) {
        b.addWithLight("face", skinTone)
        b.addWithLight("skin", skinTone)
        b.addWithColor("brow", hairColor)
        if (glasses == ManBody.GLASSES) {
            b.addDobOrNull("glasses")
        } else if (glasses == ManBody.SUN_GLASSES) {
            b.addDobOrNull("sunglasses")
        }
        if (medMask) {
            b.addDobOrNull("medMask")
        }
    }

    /**
     * An index missing from the map returns without adding any hair.
     */
    private fun addHair(b: Bone) {
        val id = HAIR_INDEX_TO_ID[hairIndex] ?: return
        b.addDob(id).color = hairColor
    }

    /**
     * Dresses one hand in one of three bone layouts: a "Hand"+side bone with a "shoulder" child, a
     * plain "Hand"+side bone, or a "Shoulder"+side and "Forearm"+side pair. When none of these
     * bones exist, nothing is added.
     */
    private fun addHand(a: Armature, side: String) {
        var frontColor = coatColor
        // Sleeves are only ever true with a coat or a jacket, so the sleeve colour is jacketColor
        // when a jacket is worn and coatColor otherwise.
        if (jacket) frontColor = jacketColor
        var b = a.findBoneOrNull("Hand" + side)
        var shoulder: Bone? = null
        var forearm: Bone? = null
        if (b != null) {
            // && binds tighter than ||, so the hand is hidden when it is the primary hand with any
            // behaviour other than HAND_MOTION, or when it is the right hand while pushing a baby
            // carriage.
            if (primaryHandBehavior != ManBody.HAND_MOTION && primaryHandSide == side || primaryHandBehavior == HAND_BABY_CARRIAGE && side == "Right") {
                b.setVisible(false)
                return
            }
            // The bag goes onto every "Hand" bone that reaches this point, so several hands can
            // each get one.
            if (bag == HAND_BAG) {
                b.addWithLight("handBag", bagColor)
            }
            if (bag == BIG_BAG) {
                b.addWithLight("bigBag", bagColor)
            }
        } else {
            b = a.findBoneOrNull("Shoulder" + side)
            if (b != null) {
                forearm = a.findBoneOrNull("Forearm" + side)
                shoulder = b
            }
        }
        if (b == null) return
        if (shoulder != null) {
            if (sleeves) {
                shoulder.addWithLight("sleeve", frontColor)
            } else {
                shoulder.addWithLight("skin", skinTone)
            }
            // checkNotNull throws IllegalStateException when a shoulder bone exists without a
            // matching forearm bone.
            checkNotNull(forearm)
            if (sleeves) {
                forearm.addWithLight("sleeve", frontColor)
            }
            if (gloves) {
                forearm.addWithLight("glove", glovesColor)
            }
            // Skin shows unless both sleeves and gloves cover it. For example, sleeves without
            // gloves still add skin for the bare hand.
            if (!gloves || !sleeves) {
                forearm.addWithLight("skin", skinTone)
            }
            return
        }
        val hand = b.getFbChildByName("shoulder")
        if (hand != null) {
            // Both casts throw ClassCastException if the added display object is not a
            // DisplayObjectContainer.
            val dob = b.addShallowDob("shoulder") as DisplayObjectContainer
            val forearmDob2 = b.addShallowDob("forearm") as DisplayObjectContainer

            if (sleeves) {
                b.addWithLight(dob, "sleeve", frontColor)
            } else {
                b.addWithLight(dob, "skin", skinTone)
            }

            if (sleeves) {
                b.addWithLight(forearmDob2, "sleeve", frontColor)
            }
            if (gloves) {
                b.addWithLight(forearmDob2, "glove", glovesColor)
            }
            if (!sleeves || !gloves) {
                b.addWithLight(forearmDob2, "skin", skinTone)
            }
        } else {
            if (sleeves) {
                b.addWithLight("sleeve", frontColor)
            }
            if (gloves) {
                b.addWithLight("glove", glovesColor)
            }
            if (!gloves || !sleeves) {
                b.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * HandDown and HandBabyCarriage are shown only for their own behaviour. Left, Right and
     * Umbrella are always tried, and addHand returns quietly when an armature lacks them.
     */
    private fun addHands(a: Armature) {
        var b = a.findBoneOrNull("HandDown")

        if (b != null) {
            b.setVisible(primaryHandBehavior == ManBody.HAND_DOWN)
            if (b.isVisible()) addHand(a, "Down")
        }

        b = a.findBoneOrNull("HandBabyCarriage")

        if (b != null) {
            b.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE)
            if (b.isVisible()) addHand(a, "BabyCarriage")
        }

        addHand(a, "Left")
        addHand(a, "Right")
        addHand(a, "Umbrella")
    }

    /**
     * hatIndex 0 means no hat and adds nothing. The hatBack piece is optional, so a null result is
     * skipped.
     */
    private fun addHat(b: Bone) {
        if (hatIndex == HAT) {
            b.addDob("hat").color = hatColor
            val dob = b.addDobOrNull("hatBack")
            dob?.color = hatColor
        } else if (hatIndex == CAP) {
            b.addDob("cap").color = hatColor
        } else if (hatIndex == BERET) {
            b.addDob("beret").color = hatColor
        }
    }

    /**
     * Face, hair, hat and helmet all go onto the same Head bone, in this order.
     */
    private fun addHead(a: Armature) {
        val head = a.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
        if (hasHelmet) addHelmet(head)
    }

    /**
     * Skin is always added. Because shoeIndex is only ever BOOT or SHOE, exactly one kind of
     * footwear follows it.
     */
    private fun addLeg(a: Armature, side: String) {
        val leg = a.findBone("Leg" + side)
        leg.addWithLight("skin", skinTone)
        if (shoeIndex == BOOT) {
            leg.addWithLight("boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithLight("shoe", shoeColor)
        }
    }

    private fun addLegs(a: Armature) {
        addThigh(a, "Left")
        addThigh(a, "Right")
        addLeg(a, "Left")
        addLeg(a, "Right")
    }

    private fun addThigh(a: Armature, side: String) {
        a.findBone("Thigh" + side).addWithLight("skin", skinTone)
    }

    companion object {

        const val HAND_BABY_CARRIAGE = 2

        private var HAIR_COUNT = 0
        /**
         * The post-increments number the styles SHORT = 0, LONG = 1, HAIR1 = 2, HAIR2 = 3 and
         * HAIR3 = 4, which leaves HAIR_COUNT at 5.
         */
        private val SHORT = HAIR_COUNT++
        private val LONG = HAIR_COUNT++
        private val HAIR1 = HAIR_COUNT++
        private val HAIR2 = HAIR_COUNT++
        private val HAIR3 = HAIR_COUNT++

        private val HAIR_INDEX_TO_ID = HashMap<Int, String>().apply {
            put(SHORT, "hairShort")
            put(LONG, "hairLong")
            put(HAIR1, "hair1")
            put(HAIR2, "hair2")
            put(HAIR3, "hair3")
        }

        // Index 0 stands for "none" in the counters starting at 1
        private var HAT_COUNT = 1
        /**
         * HAT = 1, CAP = 2 and BERET = 3, which leaves HAT_COUNT at 4 for randomiseHat.
         */
        private val HAT = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val BERET = HAT_COUNT++

        private var SHOE_COUNT = 0
        /**
         * BOOT = 0 and SHOE = 1, with no slot for "none", so footwear is always present.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++

        private var NECK_GARMENT_COUNT = 1
        private val COLLAR = NECK_GARMENT_COUNT++
        private val SCARF = NECK_GARMENT_COUNT++

        private var SKIRT_COUNT = 1
        private val SKIRT = SKIRT_COUNT++
        private val MINI_SKIRT = SKIRT_COUNT++

        private var BAG_COUNT = 1
        /**
         * HAND_BAG = 1 and BIG_BAG = 2, which are public values that bagRandomiser returns.
         */
        val HAND_BAG = BAG_COUNT++
        val BIG_BAG = BAG_COUNT++

        const val SIT_FRONT_POSTURE_COUNT = 9
    }

    /**
     * The base armature is built first, then head, body, hands and legs are dressed from the
     * fields set by randomise().
     */
    override fun buildArmature(name: String): Armature {
        val a = super.buildArmature(name)
        addHead(a)
        addBody(a)
        addHands(a)
        addLegs(a)
        return a
    }

    /**
     * Returns the same bone names that addHands shows for HAND_DOWN and HAND_BABY_CARRIAGE.
     */
    override fun getPrimaryHandName(armature: Armature): String {
        return if (primaryHandBehavior == ManBody.HAND_DOWN) {
            "HandDown"
        } else if (primaryHandBehavior == HAND_BABY_CARRIAGE) {
            "HandBabyCarriage"
        } else "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * f is the chance of no hat. At 20 degrees, map(20, 15, 25, 0.2, 0.8) gives 0.5. At 4 degrees,
     * map(4, -2, 10, 0, 0.2) gives 0.1. Otherwise (random * 3).toInt() + 1 picks HAT, CAP or BERET
     * evenly.
     */
    private fun randomiseHat() {
        val temperature = woman.weather.temperature.value
        val f: Float =
            if (temperature < 15) {
                MathUtil.map(temperature.toFloat(), -2f, 10f, 0f, 0.2f)
            } else {
                MathUtil.map(temperature.toFloat(), 15f, 25f, 0.2f, 0.8f)
            }
        val hatIndex =
            if (Math.random() < f) {
                0
            } else {
                (Math.random() * (HAT_COUNT - 1)).toInt() + 1
            }
        this.hatIndex = hatIndex
        // A colour is drawn only while hatColor holds -1, so an earlier colour is kept. It is
        // drawn even when hatIndex is 0, because gloves, shoes and bags may borrow it.
        if (hatColor == -0x1) {
            hatColor = RandomUtil.pickInt(WomanColor.DRESS)
        }
    }

    public override fun randomise() {
        super.randomise()

        val temperature = woman.weather.temperature.value

        randomiseHat()

        hairColor = RandomUtil.pickInt(ManColor.HAIR)
        // For skinTone 0x555555, the hair colour is forced to 0.
        if (skinTone == 0x555555) hairColor = 0
        // SHORT is 0, so pHair[0] is reset to 0.5 two lines later. That leaves all five styles
        // with equal weight.
        pHair[0] = 0f
        pHair[LONG] = 0.5f
        pHair[SHORT] = 0.5f
        pHair[HAIR1] = 0.5f
        pHair[HAIR2] = 0.5f
        pHair[HAIR3] = 0.5f
        hairIndex = RandomUtil.weightedIndexUnseeded(pHair)

        randomiseGlasses()
        randomiseMedMask()

        // At 10 degrees, map(10, 0, 20, 1, 0) gives a 0.5 chance of a coat. At 20 degrees, map
        // gives 0 and the added 0.3 makes the chance 0.3.
        var threshold = MathUtil.map(temperature.toFloat(), 0f, 20f, 1f, 0f)
        threshold += if (temperature < 20) 0.0f else 0.3f
        coat = Math.random() < threshold

        coatColor = RandomUtil.pickInt(WomanColor.DRESS)

        // A jacket is chosen half the time, and it is forced when there is no coat below 20
        // degrees.
        jacket = Math.random() < 0.5 || !coat && temperature < 20
        jacketColor = RandomUtil.pickInt(WomanColor.DRESS)
        // A strap needs a coat without a jacket. Its colour is the coat colour at 85% of its
        // lightness.
        strap = coat && !jacket && Math.random() < 0.5f
        if (strap) {
            ColorSpace.toHsl(coatColor, tempHsl)
            tempHsl.lightness *= 0.85f
            strapColor = ColorSpace.toRgb(tempHsl)
        }

        if (!coat && !jacket) {
            blouse = true
            blouseColor = RandomUtil.pickInt(WomanColor.DRESS)
        }

        // Only a figure without a coat gets a skirt. The weights 0, 0.8 and 0.2 split it 80/20
        // between skirt and mini skirt.
        skirt = 0
        if (!coat) {
            pSkirt[0] = 0.0f
            pSkirt[SKIRT] = 0.8f
            pSkirt[MINI_SKIRT] = 0.2f
            skirt = RandomUtil.weightedIndexUnseeded(pSkirt)
            skirtColor = RandomUtil.pickInt(WomanColor.SKIRT)
        }

        // At 20 degrees, map(20, 15, 25, 1, 0.2) gives a 0.6 chance of sleeves, and only with a
        // coat or a jacket.
        threshold = MathUtil.map(temperature.toFloat(), 15f, 25f, 1f, 0.2f)
        sleeves = (coat || jacket) && Math.random() < threshold

        // At 0 degrees, the weights are 1 for collar (0 without sleeves), map(0, -10, 10, 1, 0) =
        // 0.5 for scarf and 0.5 for none.
        pNeckGarments[COLLAR] = MathUtil.map(temperature.toFloat(), 0f, 10f, 1f, 0f)
        if (!sleeves) {
            pNeckGarments[COLLAR] = 0.0f
        }
        pNeckGarments[SCARF] = MathUtil.map(temperature.toFloat(), -10f, 10f, 1f, 0f)
        pNeckGarments[0] = MathUtil.map(temperature.toFloat(), -10f, 10f, 0f, 1f)
        val r = RandomUtil.weightedIndexUnseeded(pNeckGarments)

        collar = r == COLLAR
        scarf = r == SCARF

        // At 5 degrees, map(5, -5, 15, 1, 0.2) gives a 0.6 chance of gloves.
        threshold = MathUtil.map(temperature.toFloat(), -5f, 15f, 1f, 0.2f)
        gloves = Math.random() < threshold
        if (gloves) {
            // The glove colour splits as 20% dark grey, 30% hat, 20% coat and 30% jacket.
            val f = Math.random().toFloat()
            glovesColor =
                if (f < 0.2) {
                    0x222222
                } else if (f < 0.5) {
                    hatColor
                } else if (f < 0.7) {
                    coatColor
                } else {
                    jacketColor
                }
        }

        bag = bagRandomiser.next()

        // -1 means no behaviour has been chosen yet. A big bag always gives HAND_DOWN; any other
        // bag gives it 20% of the time.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.HAND_MOTION
            if (bag == BIG_BAG || bag != 0 && Math.random() < 0.2) {
                primaryHandBehavior = ManBody.HAND_DOWN
            }
        }

        // At 10 degrees, the shoe weight is map(10, 5, 15, 0.01, 1) = 0.505 and the boot weight is
        // map(10, 5, 20, 1, 0.1) = 0.7.
        pShoe[SHOE] = MathUtil.map(temperature.toFloat(), 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = MathUtil.map(temperature.toFloat(), 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtil.weightedIndexUnseeded(pShoe)
        if (shoeIndex == BOOT) {
            shoeColor = RandomUtil.pickInt(WomanColor.BOOT)
        } else {
            // Shoes take black (10%) or the hat, glove or coat colour (30% each), then are capped
            // at lightness 0.4 and saturation 0.5. glovesColor is used even without gloves, so its
            // default white becomes a grey.
            val f = Math.random().toFloat()
            shoeColor = if (f < 0.1) {
                0
            } else if (f < 0.4) {
                hatColor
            } else if (f < 0.7) {
                glovesColor
            } else {
                coatColor
            }
            val hsl = ColorSpace.toHsl(shoeColor, tempHsl)
            hsl.lightness = hsl.lightness.coerceAtMost(0.4f)
            hsl.saturation = hsl.saturation.coerceAtMost(0.5f)
            shoeColor = ColorSpace.toRgb(hsl)
        }

        if (bag != 0) {
            // The bag borrows the hat or shoe colour with equal chance.
            bagColor = if (Math.random() < 0.5) hatColor else shoeColor
        }

        // The foreground is the background colour lightened to at least 0.9 and desaturated to at
        // most 0.25.
        umbrellaBackground = RandomUtil.pickInt(WomanColor.UMBRELLA)
        val hsl = ColorSpace.toHsl(umbrellaBackground, tempHsl)
        hsl.lightness = hsl.lightness.coerceAtLeast(0.9f)
        hsl.saturation = hsl.saturation.coerceAtMost(0.25f)
        umbrellaForeground = ColorSpace.toRgb(hsl)

        umbrellaStyle = "plain"
    }
}
