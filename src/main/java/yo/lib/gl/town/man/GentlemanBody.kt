/*
 * Builds a randomised outfit for a gentleman figure from the current temperature and his role,
 * then dresses a DragonBones armature with tinted display layers to match. randomise reads the
 * temperature, picks skin and hair, runs one role-specific randomiser and then randomiseAfter,
 * which works out the details that depend on earlier choices, such as sleeves, gloves, socks and
 * the hand item. All of these land in private fields. buildArmature later reads those fields and
 * hands each bone its layers through the add* helpers, so randomise has to run first or the
 * defaults apply (coatIndex 0 is TSHIRT, shoeIndex is BOOT). The bear, moroz and claus roles skip
 * randomisation and are drawn by adding whole costume skins instead.
 */
package yo.lib.gl.town.man

import app.color.ColorUtil
import app.core.random.Randomiser
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.util.CommonUtils
import rs.lib.util.MathUtil
import rs.lib.util.RandomUtil

/**
 * Fields such as skinTone, hatIndex, hatColor, coatColor, shoeColor, hairColor, glasses and
 * primaryHandBehavior are used here but declared in ManBody; the fields below hold only the outfit
 * choices this body makes itself.
 */
class GentlemanBody(gentleman: Gentleman, armatureFactory: ArmatureFactory) : ManBody(gentleman, armatureFactory) {
    private val gentleman: Gentleman = gentleman
    private var baldHair = false
    private var bodyChest = false
    private var bowTie = false
    private var buttons = false
    /**
     * Index into the coat constants, from TSHIRT 0 to WINTER_JACKET 4, so the default 0 means
     * TSHIRT until a randomiser picks another coat.
     */
    private var coatIndex = 0
    private var haveBeard = false
    private var haveMoustache = false
    /**
     * Copied from the gentleman's weather at the start of randomise. Every temperature-driven
     * weight below is mapped from this value, and addBear reads it for its hat options.
     */
    private var myTemperature = 0.0f
    private var pants = false
    private var pelvis = false
    private var scarf = false
    private var shirtChest = false
    private var shirtCollar = false
    private var stripedTShirt = false
    private var tie = false
    /**
     * Either HAIR or BALD. Only HAIR draws the hair layer; a BALD man may still get the baldHair
     * layer.
     */
    private var hairIndex: Int = HAIR
    /**
     * One weight per hat index, sized HAT_COUNT (11), so slot 0 is the no-hat weight. It is
     * refilled before each weighted pick, and that includes the hair/bald choice.
     */
    private val pHat: FloatArray = FloatArray(HAT_COUNT)
    /**
     * One weight per coat index (5 slots). Each randomiser zeroes it and then sets only the coats
     * that role may wear, so every other coat keeps weight 0.
     */
    private val pCoat: FloatArray = FloatArray(COAT_COUNT)
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var stripeColor = 0xffffff
    /**
     * -1 means not chosen yet, 0 means bare arms, otherwise SLEEVE_LONG or SLEEVE_SHORT.
     * randomiseAfter fills it only while it is still -1.
     */
    private var sleeves = -1
    /**
     * -1 until randomiseGloves runs, then 0 or 1. A value of 1 makes addHand tint the
     * shoulder-layout skin with glovesColor.
     */
    private var gloves = -1
    private var glovesColor = 0xffffff
    /**
     * Weight 0.8 for no item (0) against 0.1, 0.02 and 0.02 for the three carried items. It is
     * consulted only while handItem is still -1.
     */
    var handItemRandomiser: Randomiser<Int> = Randomiser<Int>(
        arrayOf<Pair<Float, Int>>(
            Pair<Float, Int>(0.8f, 0),
            Pair<Float, Int>(0.1f, DIPLOMAT),
            Pair<Float, Int>(0.02f, PORTFEL),
            Pair<Float, Int>(0.02f, VIOLIN)
        )
    )
    /**
     * -1 means not yet picked, 0 means no item, otherwise DIPLOMAT, PORTFEL or VIOLIN. Because it
     * is public, a value set before randomise is kept: randomiseAfter replaces only -1.
     */
    var handItem = -1
    private val handItemColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * Stays -1 when randomiseSocks finds no low shoe that would show socks; otherwise it becomes 0
     * or 1.
     */
    private var socks = -1
    private var socksColor = 0xffffff
    /**
     * Only the SHOE slot is ever written, in randomiseAnyone; BOOT and SHOE2 keep the 0 they were
     * created with.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    /**
     * The default BOOT adds no shoe layer in addLeg, and with pants on it adds no leg skin either.
     */
    private var shoeIndex = BOOT


    /**
     * Adds the torso layers to the Body bone: one garment chosen by coatIndex, then optional
     * stripes, collar, chest patches, tie or bow tie, scarf and buttons, each tinted with its own
     * colour field. TSHIRT and SHIRT_LONG share the tshirt base layer, so a long shirt gets both
     * tshirt and shirtLong.
     */
    private fun addBody(armature: Armature) {
        val bone = armature.findBone("Body")
        val display = bone.getDisplay() as DisplayObjectContainer
        if (coatIndex == COAT) {
            bone.addWithLight("coat", coatColor)
        }
        if (coatIndex == WINTER_JACKET) {
            bone.addWithLight("winterJacket", coatColor)
        }
        if (coatIndex == JACKET) {
            bone.addWithLight("jacket", coatColor)
        }
        val hasTshirt = coatIndex == TSHIRT || coatIndex == SHIRT_LONG
        if (hasTshirt) {
            bone.addWithLight("tshirt", coatColor)
        }
        // Stripes are added only together with a tshirt layer, so stripedTShirt has no effect on
        // any other coat.
        if (hasTshirt && stripedTShirt) {
            bone.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == SHIRT_LONG) {
            bone.addWithLight("shirtLong", coatColor)
        }
        if (shirtCollar) {
            bone.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            bone.addWithColor("shirtChest", shirtColor)
        }
        if (bodyChest) {
            bone.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            bone.addDobOrNull("tie")
        }
        if (bowTie) {
            bone.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(armature)
        }
        if (buttons) {
            bone.addDobOrNull("buttons")
        }
        // Outside SitFront the pelvis layer is added for TSHIRT, SHIRT_LONG and JACKET. For
        // SitFront, buildArmature calls addPelvisFront instead.
        var isPelvisRequired = false
        if (!CommonUtils.safeEquals(armature.name, "SitFront")) {
            if (coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET) {
                isPelvisRequired = true
            }
        }
        if (isPelvisRequired) {
            bone.addWithLight("pelvis", pantsColor)
        }
    }

    /**
     * Always adds skin and brows, then at most one of glasses or sunglasses according to the
     * inherited glasses value, and a medMask when set. addClaus and addMoroz reuse it with their
     * fixed tones.
     */
    private fun addFace(bone: Bone) {
        bone.addWithLight("skin", skinTone)
        bone.addWithColor("brow", hairColor)
        if (glasses == ManBody.GLASSES) {
            bone.addDobOrNull("glasses")
        } else if (glasses == ManBody.SUN_GLASSES) {
            bone.addDobOrNull("sunglasses")
        }
        if (medMask) {
            bone.addDobOrNull("medMask")
        }
    }

    /**
     * Hair, baldHair, beard and moustache are independent flags, all tinted with hairColor. A BALD
     * index with baldHair false adds no hair layer at all.
     */
    private fun addHair(bone: Bone) {
        if (hairIndex == HAIR) {
            bone.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            bone.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            bone.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            bone.addWithColor("moustache", hairColor)
        }
    }


    /**
     * Dresses one arm, trying bone layouts in turn: first a single Hand<side> bone, else separate
     * Shoulder<side> and Forearm<side> bones; it returns without adding anything when neither
     * exists. A hand bone that owns a shoulder child gets shallow shoulder and forearm containers
     * to draw into; otherwise the layers go straight onto the hand bone.
     */
    private fun addHand(armature: Armature, sideName: String) {
        var shoulder: Bone? = null
        var forearm: Bone? = null
        var bone = armature.findBoneOrNull("Hand" + sideName)
        if (bone != null) {
            // When the primary hand does anything other than HAND_MOTION and this is its side, the
            // regular hand bone is hidden and nothing is added to it.
            if (primaryHandBehavior != ManBody.HAND_MOTION && CommonUtils.safeEquals(primaryHandSide, sideName)) {
                bone.setVisible(false)
                return
            }
            // Hand items are attached only in the single hand-bone layout; handItem 0 adds none.
            if (handItem == DIPLOMAT) {
                bone.addWithLight("diplomat", handItemColor)
            }
            if (handItem == PORTFEL) {
                bone.addWithLight("portfel", handItemColor)
            }
            if (handItem == VIOLIN) {
                bone.addWithLight("violin", handItemColor)
            }
            forearm = null
        } else {
            bone = armature.findBoneOrNull("Shoulder" + sideName)
            if (bone == null) {
                return
            } else {
                // The forearm is looked up with findBone rather than the OrNull variant, so this
                // layout expects a Forearm bone for every Shoulder bone it finds.
                forearm = armature.findBone("Forearm" + sideName)
                shoulder = bone
            }
        }
        // Gloves change only skinColor, and only the shoulder/forearm layout below paints with
        // skinColor; the other two layouts use skinTone.
        skinColor = skinTone
        if (gloves == 1) {
            skinColor = glovesColor
        }
        if (shoulder != null) {
            if (sleeves == SLEEVE_LONG) {
                shoulder.addWithLight("sleeve", coatColor)
            }
            if (sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("shortSleeve", coatColor)
            }
            // Bare arms (0) and short sleeves show skin on the upper arm, while long sleeves cover
            // it. The forearm skin is added in every case.
            if (sleeves == 0 || sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("skin", skinColor)
            }
            if (sleeves == SLEEVE_LONG) {
                forearm?.addWithLight("sleeve", coatColor)
            }
            forearm?.addWithLight("skin", skinColor)
        } else if (bone.getFbChildByName("shoulder") != null) {
            val shoulderDob = bone.addShallowDob("shoulder") as DisplayObjectContainer
            val forearmDob = bone.addShallowDob("forearm") as DisplayObjectContainer
            if (sleeves == SLEEVE_LONG) {
                bone.addWithLight(shoulderDob, "sleeve", coatColor)
            } else if (sleeves == SLEEVE_SHORT) {
                bone.addWithLight(shoulderDob, "shortSleeve", coatColor)
            }
            bone.addWithLight(shoulderDob, "skin", skinTone)
            if (sleeves == SLEEVE_LONG) {
                bone.addWithLight(forearmDob, "sleeve", coatColor)
            }
            bone.addWithLight(forearmDob, "skin", skinTone)
        } else {
            if (sleeves == SLEEVE_LONG) {
                bone.addWithLight("sleeve", coatColor)
            } else if (sleeves == SLEEVE_SHORT) {
                bone.addWithLight("shortSleeve", coatColor)
            }
            bone.addWithLight("skin", skinTone)
        }
    }

    /**
     * HandDown is shown only for HAND_DOWN and is then dressed like the other sides. Left, Right
     * and Umbrella are always attempted, and addHand skips any side whose bones are absent.
     */
    private fun addHands(armature: Armature) {
        val bone = armature.findBoneOrNull("HandDown")
        if (bone != null) {
            bone.setVisible(primaryHandBehavior == ManBody.HAND_DOWN)
            if (bone.isVisible) {
                addHand(armature, "Down")
            }
        }
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Walks HAT_NAMES from index 1, since 0 is the no-hat entry, and adds the layer whose index
     * equals hatIndex. The summer hat keeps its own colours, while every other hat is tinted with
     * hatColor. With hatIndex 0 or -1 nothing matches, a helmet is added if hasHelmet is set, and
     * null is returned even then, so callers only ever get back a real hat layer. Example:
     * hatIndex 4 adds "ushanka" tinted with hatColor.
     */
    private fun addHat(bone: Bone): DisplayObject? {
        val n = HAT_NAMES.size
        for (i in 1..<n) {
            val hatName = HAT_NAMES[i]
            if (hatIndex == i) {
                if (i == SUMMER_HAT) {
                    return bone.addDobOrNull(hatName)
                } else {
                    return bone.addWithColor(hatName, hatColor)
                }
            }
        }
        if (hasHelmet) {
            addHelmet(bone)
        }
        return null
    }

    /**
     * Face, hair and hat layers all go onto the Head bone, added in that sequence. The hat layer
     * that addHat returns is not needed here.
     */
    private fun addHead(armature: Armature) {
        val bone = armature.findBone("Head")
        addFace(bone)
        addHair(bone)
        addHat(bone)
    }

    /**
     * Handles two layouts. With a separate Thigh<side> bone, the pants colour goes on that bone
     * and the remaining layers go straight onto the Leg bone. Without one, the leg bone's own
     * thigh child is tinted and a shallow "leg" container (rthigh) receives the remaining layers.
     */
    private fun addLeg(armature: Armature, sideName: String) {
        val bone = armature.findBone("Leg" + sideName)
        val thigh = armature.findBoneOrNull("Thigh" + sideName)
        var rthigh: DisplayObjectContainer? = null
        if (thigh != null) {
            thigh.addWithLight(null, "pants", pantsColor)
        } else {
            bone.addDob("thigh").setColorLight(pantsColor)
            rthigh = bone.addShallowDob("leg") as DisplayObjectContainer
        }
        if (pants) {
            bone.addWithLight(rthigh, "pants", pantsColor)
        }
        // Skin is added for SHOE and SHOE2, and whenever pants are off. With BOOT and pants on, no
        // skin layer is added.
        if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
            bone.addWithLight(rthigh, "skin", skinTone)
        }
        if (socks == 1) {
            bone.addWithColor(rthigh, "sock", socksColor)
        }
        // BOOT has no layer of its own here.
        if (shoeIndex == SHOE) {
            bone.addWithColor(rthigh, "shoe", shoeColor)
        }
        if (shoeIndex == SHOE2) {
            bone.addWithColor(rthigh, "shoe2", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * Called only for SitFront armatures. The existing PelvisFront display is shown and tinted
     * with the pants colour for a TSHIRT, and hidden for every other coat.
     */
    private fun addPelvisFront(armature: Armature) {
        val bone = armature.findBone("PelvisFront")
        val dob = bone.getDisplay() as DisplayObject
        val visible = coatIndex == TSHIRT
        bone.setVisible(visible)
        if (visible) {
            dob.setColorLight(pantsColor)
        }
    }

    /**
     * Front, Back and SitFront armatures carry the scarf on the Head bone; every other armature
     * carries it on Body.
     */
    private fun addScarf(armature: Armature) {
        val boneName = if (!CommonUtils.safeEquals(armature.name, "Front") && !CommonUtils.safeEquals(armature.name, "Back") && !CommonUtils.safeEquals(armature.name, "SitFront")) "Body" else "Head"
        armature.findBone(boneName).addWithLight("scarf", scarfColor)
    }

    /**
     * True when there is no hat and for HAT, USHANKA, CYLINDER and SUMMER_HAT. When it is false,
     * randomiseAnyone gives a JACKET neither tie nor bow tie, which leaves only the shirt collar.
     */
    private fun canWearHatWithTie(): Boolean {
        return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP && hatIndex != PANAMA && hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT
    }

    /**
     * Returns the temperature weight for one coat type through a linear mapRange. COAT and
     * WINTER_JACKET fall from 1 at 5 to 0 at 16; SHIRT_LONG falls from 1 at 15 to 0 at 25; JACKET
     * rises from 0 at 8 to 1 at 15; TSHIRT rises from 0 at 18 to 1 at 25. Example: at 20,
     * SHIRT_LONG gets 0.5 and TSHIRT gets 2/7, about 0.29.
     */
    private fun getCoatP(index: Int): Float {
        val mapRange = MathUtil.mapRange(myTemperature, 5.0f, 16.0f, 1.0f, 0.0f)
        if (index == COAT) {
            return mapRange
        }
        if (index == WINTER_JACKET) {
            return mapRange
        }
        if (index == TSHIRT) {
            return MathUtil.mapRange(myTemperature, 18.0f, 25.0f, 0.0f, 1.0f)
        }
        if (index == SHIRT_LONG) {
            return MathUtil.mapRange(myTemperature, 15.0f, 25.0f, 1.0f, 0.0f)
        }
        return if (index == JACKET) MathUtil.mapRange(myTemperature, 8.0f, 15.0f, 0.0f, 1.0f) else 0.0f
    }

    /**
     * Gives the chance of dropping the hat, rising from 0 at temperature 0 to 0.8 at 30. For
     * example, 15 gives 0.5 × 0.8 = 0.4.
     */
    private fun getNoHatP(): Float {
        val mapRange = MathUtil.mapRange(myTemperature, 0.0f, 30.0f, 0.0f, 1.0f)
        return mapRange * 0.8f
    }

    /**
     * Used by the bear and claus costumes. All three bones are looked up with findBone rather than
     * the OrNull variant.
     */
    private fun hideExtraBones(armature: Armature) {
        armature.findBone("HandDown").setVisible(false)
        armature.findBone("HandUmbrella").setVisible(false)
        armature.findBone("Umbrella").setVisible(false)
    }

    /**
     * Works out the details that depend on the role randomiser's choices, so it must run after
     * that randomiser: sleeves read coatIndex, gloves read sleeves and the colours, and socks read
     * shoeIndex and pants. Each -1 guard keeps a value that was already set.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        if (handItem == -1) {
            handItem = handItemRandomiser.next()!!
        }
        // An unset hand behaviour becomes HAND_DOWN when an item is carried and HAND_MOTION
        // otherwise.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = ManBody.HAND_DOWN
            }
        }
        if (coatIndex == COAT) {
            buttons = Math.random() < 0.5
        }
        if (sleeves == -1) {
            randomiseSleeves()
        }
        if (gloves == -1) {
            randomiseGloves()
        }
        // A shirt collar brings the skin-toned bodyChest patch, and a tie or bow tie brings the
        // shirtChest patch; addBody draws both.
        if (shirtCollar) {
            bodyChest = true
        }
        if (tie || bowTie) {
            shirtChest = true
        }
        pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        if (socks == -1) {
            randomiseSocks()
        }
    }

    /**
     * Sets the default outfit for roles without their own randomiser. It picks the hat, then the
     * coat from temperature weights with the T-shirt weight multiplied by 4, then the neckwear,
     * scarf, pants and shoes that go with that coat.
     */
    private fun randomiseAnyone() {
        randomiseHat()
        pCoat.fill(0.0f)
        pCoat.set(WINTER_JACKET, getCoatP(WINTER_JACKET))
        pCoat.set(SHIRT_LONG, getCoatP(SHIRT_LONG))
        pCoat.set(JACKET, getCoatP(JACKET))
        pCoat.set(TSHIRT, getCoatP(TSHIRT) * 4.0f)
        coatIndex = RandomUtil.weightedIndexUnseeded(pCoat)
        coatColor = ColorUtil.randomColor(if (coatIndex == TSHIRT) ChildColor.COAT else ManColor.COAT)
        if (coatIndex == COAT) {
            tie = true
        } else if (coatIndex == JACKET) {
            // On a JACKET, and only when canWearHatWithTie allows it, there is a 50% chance of a
            // tie; without a tie, a bow tie follows 90% of the time. A jacket left with neither
            // gets a shirt collar.
            if (canWearHatWithTie()) {
                tie = 0.5 < Math.random()
                if (!tie) {
                    bowTie = 0.1 < Math.random()
                    bowTieColor = ColorUtil.randomColor(ManColor.BOW_TIE)
                }
            }
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            stripedTShirt = Math.random() < 0.1
            stripeColor = ColorUtil.randomColor(ChildColor.COAT)
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Math.random() < 0.5
        }
        // The scarf chance is half of a weight that falls from 1 at 0 to 0 at 8; for example, 4
        // gives 0.5 × 0.5 = 0.25.
        val mapRange = MathUtil.mapRange(myTemperature, 0.0f, 8.0f, 1.0f, 0.0f)
        val isScarfed = Math.random()
        scarf = (isScarfed < mapRange * 0.5)
        // Half of the scarves take the hat colour instead of a scarf palette colour.
        scarfColor = if (Math.random() < 0.5) ColorUtil.randomColor(ManColor.SCARF) else hatColor
        pants = true
        // Only T-shirt wearers may go without pants, and their pantsColor then comes from the
        // ChildColor coat palette.
        if (coatIndex == TSHIRT) {
            pants = randomisePants()
        }
        pantsColor = if (pants) ColorUtil.randomColor(ManColor.PANTS) else ColorUtil.randomColor(ChildColor.COAT)
        // The SHOE weight rises from 0.01 at 5 to 1 at 15 and is the only entry of pShoe that is
        // set.
        pShoe[SHOE] = MathUtil.mapRange(myTemperature, 5.0f, 15.0f, 0.01f, 1.0f)
        shoeIndex = RandomUtil.weightedIndexUnseeded(pShoe)
        // Above 10 the shoes are sneakers; at 10 or below they are business shoes.
        shoeColor = ColorUtil.randomColor(if (myTemperature > 10) ManColor.SNEAKERS else ManColor.BUSINESS_SHOES)
    }

    /**
     * Skin comes before hair because randomiseHair reads skinTone.
     */
    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Index 0 is the no-hat weight, rising from 0 at 5 to 1 at 25, set against a fixed 1 for CUP
     * and 0.5 for MILITARY_HAT; at 15 the weights are 0.5, 1 and 0.5. The biker's clothes use one
     * fixed dark colour, only SHIRT_LONG or TSHIRT is possible, and pants follow randomisePants.
     */
    private fun randomiseBiker() {
        pHat.fill(0.0f)
        pHat.set(0, MathUtil.mapRange(myTemperature, 5.0f, 25.0f, 0.0f, 1.0f))
        pHat.set(CUP, 1.0f)
        pHat.set(MILITARY_HAT, 0.5f)
        hatIndex = RandomUtil.weightedIndexUnseeded(pHat)
        // A hat colour set before this is kept; only -1 is replaced.
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0.0f)
        pCoat.set(SHIRT_LONG, getCoatP(SHIRT_LONG))
        pCoat.set(TSHIRT, getCoatP(TSHIRT))
        coatIndex = RandomUtil.weightedIndexUnseeded(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = ColorUtil.randomColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * Gives a fixed look: a summer hat unless the 10% no-hat case applies, a striped and collared
     * T-shirt from the bubba palettes, no pants with a light leg colour, and sneakers.
     */
    private fun randomiseBubba() {
        hatIndex = if (Math.random() < 0.1) 0 else SUMMER_HAT
        coatIndex = TSHIRT
        coatColor = ColorUtil.randomColor(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true
        stripeColor = ColorUtil.randomColor(ManColor.BUBBA_STRIPES)
        pants = false
        pantsColor = 0xeeeeee
        shoeIndex = SHOE
        shoeColor = ColorUtil.randomColor(ManColor.SNEAKERS)
    }

    /**
     * HAT and CYLINDER share a weight that falls from 1 at 5 to 0 at 25, while CAP rises from 0 at
     * -5 to 1 at 10. Only COAT receives a coat weight.
     */
    private fun randomiseCapitalist() {
        pHat.fill(0.0f)
        pHat.set(HAT, MathUtil.mapRange(myTemperature, 5.0f, 25.0f, 1.0f, 0.0f))
        pHat.set(CYLINDER, MathUtil.mapRange(myTemperature, 5.0f, 25.0f, 1.0f, 0.0f))
        pHat.set(CAP, MathUtil.mapRange(myTemperature, -5.0f, 10.0f, 0.0f, 1.0f))
        hatIndex = RandomUtil.weightedIndexUnseeded(pHat)
        if (hatColor == -1) {
            hatColor = ColorUtil.randomColor(ManColor.BUSINESS_HAT)
        }
        pCoat.fill(0.0f)
        pCoat.set(COAT, getCoatP(COAT))
        coatIndex = RandomUtil.weightedIndexUnseeded(pCoat)
        coatColor = ColorUtil.randomColor(ManColor.COAT)
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        // Regardless of the coat there is a 50% chance of a tie, otherwise a 90% chance of a bow
        // tie; shirtChest then follows from either.
        if (Math.random() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < Math.random()
        }
        shirtChest = tie || bowTie
        pants = true
        pantsColor = ColorUtil.randomColor(ManColor.PANTS)
        shoeIndex = SHOE
        shoeColor = ColorUtil.randomColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * Bare arms never get gloves. Otherwise the chance falls from 1 at -5 to 0 at 15, so 5 gives
     * 0.5. Gloves take either the hat colour or the coat colour, so both must already be set.
     */
    private fun randomiseGloves() {
        gloves = 0
        if (sleeves != 0) {
            val mapRange = MathUtil.mapRange(myTemperature, -5.0f, 15.0f, 1.0f, 0.0f)
            gloves = if ((Math.random() < mapRange)) 1 else 0
        }
        if (gloves != 0) {
            glovesColor = if ((Math.random() < 0.5)) hatColor else coatColor
        }
    }

    /**
     * Hair colour is picked twice from ManColor.HAIR, and only the second pick, with its own
     * skinTone check, remains. The hair/bald choice is weighted 0.9 to 0.1, a bald man gets
     * baldHair half the time, and beard and moustache are independent 10% chances.
     */
    private fun randomiseHair() {
        val hairColors: IntArray = ManColor.HAIR
        hairColor = RandomUtil.pickInt(hairColors)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        // The hat weights array is reused for the hair/bald choice
        pHat.fill(0.0f)
        pHat.set(HAIR, 0.9f)
        pHat.set(BALD, 0.1f)
        hairIndex = RandomUtil.weightedIndexUnseeded(pHat)
        if (hairIndex == BALD) {
            baldHair = Math.random() < 0.5
        }
        haveBeard = Math.random() < 0.1
        haveMoustache = Math.random() < 0.1
        hairColor = ColorUtil.randomColor(hairColors)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
    }

    /**
     * A hatIndex that is already set (anything other than -1) is kept and only recoloured. Weights
     * are filled only when role is 0; for other roles every entry stays 0. After the weighted
     * pick, getNoHatP can still reset the hat to 0.
     */
    private fun randomiseHat() {
        if (hatIndex == -1) {
            pHat.fill(0.0f)
            if (gentleman.role == 0) {
                pHat.set(MILITARY_HAT, 0.5f)
                pHat.set(HAT, MathUtil.mapRange(myTemperature, 5.0f, 16.0f, 1.0f, 0.0f))
                pHat.set(CAP, MathUtil.mapRange(myTemperature, -5.0f, 10.0f, 0.0f, 1.0f))
                // BASEBALL_CAP, PANAMA and PEAKED_HAT share one weight that rises from 0 at 10 to
                // 1 at 25.
                val mapRange = MathUtil.mapRange(myTemperature, 10.0f, 25.0f, 0.0f, 1.0f)
                pHat.set(BASEBALL_CAP, mapRange)
                pHat.set(PANAMA, mapRange)
                pHat.set(PEAKED_HAT, mapRange)
                pHat.set(SUMMER_HAT, MathUtil.mapRange(myTemperature, 20.0f, 25.0f, 0.0f, 1.0f))
                pHat.set(CUP, MathUtil.mapRange(myTemperature, 5.0f, 16.0f, 1.0f, 0.0f))
                pHat.set(USHANKA, MathUtil.mapRange(myTemperature, -5.0f, 0.0f, 1.0f, 0.0f))
            }
            hatIndex = RandomUtil.weightedIndexUnseeded(pHat)
            if (Math.random() < getNoHatP()) {
                hatIndex = 0
            }
        }
        // The palette follows the final hat, and anything not listed below, including no hat, uses
        // the baseball cap palette.
        var hatColors = ManColor.BASEBALL_CAP
        if (hatIndex == CYLINDER || hatIndex == HAT || hatIndex == CAP) {
            hatColors = ManColor.BUSINESS_HAT
        } else if (hatIndex == MILITARY_HAT) {
            hatColors = ManColor.BUSINESS_HAT
            if (Math.random() < 0.2) {
                hatColors = ManColor.MILITARY
            }
        } else if (hatIndex == USHANKA || hatIndex == CUP) {
            hatColors = ManColor.USHANKA
        }
        hatColor = ColorUtil.randomColor(hatColors)
    }

    /**
     * The pants chance falls from 1 at 10 to 0 at 30; for example, 20 gives 0.5.
     */
    private fun randomisePants(): Boolean {
        val mapRange = MathUtil.mapRange(myTemperature, 10.0f, 30.0f, 1.0f, 0.0f)
        return Math.random() < mapRange
    }

    /**
     * Every coat except a TSHIRT gets long sleeves. A T-shirt is sleeveless 20% of the time and
     * short-sleeved otherwise.
     */
    private fun randomiseSleeves() {
        sleeves = SLEEVE_LONG
        if (coatIndex == TSHIRT) {
            sleeves = if (Math.random() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    /**
     * Socks are considered only for SHOE, or for SHOE2 with bare legs. Otherwise socks stays -1
     * and addLeg draws none.
     */
    private fun randomiseSocks() {
        if (shoeIndex == SHOE || (shoeIndex == SHOE2 && !pants)) {
            socks = if (Math.random() < 0.3) 1 else 0
            socksColor = ColorUtil.randomColor(ManColor.SOCKS)
        }
    }

    /**
     * The coat, the pants and, when hatColor is not -1, the hat all share one military colour. The
     * coat pick quadruples the T-shirt weight, as randomiseAnyone does.
     */
    private fun randomiseSoldier() {
        val lHatColor = ColorUtil.randomColor(ManColor.MILITARY)
        hatIndex = if ((Math.random() < 0.1)) 0 else MILITARY_HAT
        if (hatColor != -1) {
            hatColor = lHatColor
        }
        pCoat.fill(0.0f)
        pCoat.set(COAT, getCoatP(COAT))
        pCoat.set(SHIRT_LONG, getCoatP(SHIRT_LONG))
        pCoat.set(TSHIRT, getCoatP(TSHIRT) * 4.0f)
        coatIndex = RandomUtil.weightedIndexUnseeded(pCoat)
        coatColor = lHatColor
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        pants = true
        pantsColor = lHatColor
        shoeIndex = SHOE
        shoeColor = ColorUtil.randomColor(ManColor.BUSINESS_SHOES)
    }

    /**
     * HAT, PANAMA, CAP and SUMMER_HAT get equal weights before the no-hat chance is applied. The
     * jacket, pants and shoes all take one summer colour, and the bow tie appears 20% of the time,
     * otherwise a shirt collar.
     */
    private fun randomiseSummerCostume() {
        val summerColor = ColorUtil.randomColor(ManColor.SUMMER_COSTUME)
        pHat.fill(0.0f)
        pHat.set(HAT, 1.0f)
        pHat.set(PANAMA, 1.0f)
        pHat.set(CAP, 1.0f)
        pHat.set(SUMMER_HAT, 1.0f)
        val x = RandomUtil.weightedIndexUnseeded(pHat)
        hatIndex = if ((Math.random() < getNoHatP())) 0 else x
        if (hatColor != -1) {
            hatColor = summerColor
        }
        coatIndex = JACKET
        coatColor = summerColor
        bowTie = 0.8 < Math.random()
        bowTieColor = ColorUtil.randomColor(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }
        pants = true
        pantsColor = summerColor
        shoeIndex = SHOE
        shoeColor = summerColor
    }

    /**
     * Works like the biker, but the hat is always MILITARY_HAT and the shoes also take the fixed
     * dark colour.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = MILITARY_HAT
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0.0f)
        pCoat.set(SHIRT_LONG, getCoatP(SHIRT_LONG))
        pCoat.set(TSHIRT, getCoatP(TSHIRT))
        coatIndex = RandomUtil.weightedIndexUnseeded(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = 0x303030
    }

    private fun randomiseUmbrella() {
        umbrellaBackground = ColorUtil.randomColor(ManColor.UMBRELLA)
    }

    /**
     * For every bone whose display is a container, detaches any child named bear, moroz or claus.
     * Ordinary figures therefore keep none of the costume layers that the built armature may
     * contain.
     */
    private fun removeSkins(armature: Armature) {
        val bones = armature.bones
        val n = bones.size
        for (i in 0..<n) {
            val bone: Bone = bones.get(i)!!
            val dob = bone.getDisplay()
            if (dob is DisplayObjectContainer) {
                val c = dob as DisplayObjectContainer
                val n2 = SKINS.size
                for (j in 0..<n2) {
                    val child = c.getChildByNameOrNull(SKINS[j])
                    if (child != null) {
                        val parent = child.parent
                        parent?.removeChild(child)
                    }
                }
            }
        }
    }

    /**
     * The special roles add a costume skin and return early. Every other role has those skins
     * stripped and then gets head, body, hands and legs dressed from the randomised fields, and
     * the SitFront pose also gets its front pelvis piece.
     */
    override fun buildArmature(name: String): Armature {
        val a = super.buildArmature(name)
        val role = gentleman.role
        if (role == Gentleman.BEAR) {
            addBear(a)
            return a
        } else if (role == Gentleman.MOROZ) {
            addMoroz(a)
            return a
        } else if (role == Gentleman.CLAUS) {
            addClaus(a)
            return a
        }
        removeSkins(a)
        addHead(a)
        addBody(a)
        if (CommonUtils.safeEquals(a.name, "SitFront")) {
            addPelvisFront(a)
        }
        addHands(a)
        addLegs(a)
        return a
    }

    /**
     * For MOROZ the umbrella bone holds a "moroz" layer instead of the base umbrella content.
     */
    override fun doCreateUmbrellaContent(bone: Bone, umb: DisplayObjectContainer?) {
        val isMoroz = gentleman.role == Gentleman.MOROZ
        if (isMoroz) {
            bone.addDob("moroz")
        } else {
            super.doCreateUmbrellaContent(bone, umb)
        }
    }

    override fun getPrimaryHandName(a: Armature): String {
        return if ((primaryHandBehavior == ManBody.HAND_DOWN)) "HandDown" else "Hand" + getPrimaryHandSide(a)
    }

    /**
     * Profile and Front armatures use the primary hand itself, which is HandDown when hands are
     * down. Other armatures use the opposite side: a primary side of Left gives HandRight.
     */
    override fun getUmbrellaSideHandName(a: Armature): String {
        val sideName: String
        if (CommonUtils.safeEquals(a.name, "Profile") || CommonUtils.safeEquals(a.name, "Front")) {
            sideName = getPrimaryHandName(a)
        } else {
            sideName = "Hand" + (if (CommonUtils.safeEquals(getPrimaryHandSide(a), "Left")) "Right" else "Left")
        }
        return sideName
    }

    /**
     * myTemperature is stored before the early return, so a bear built later can still read it for
     * its hat options.
     */
    override fun randomise() {
        myTemperature = gentleman.weather.temperature.value
        val role = gentleman.role
        if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) {
            return
        }
        randomiseBefore()
        val i = gentleman.role
        if (i == Gentleman.CAPITALIST) {
            randomiseCapitalist()
        } else if (i == Gentleman.SOLDIER) {
            randomiseSoldier()
        } else if (i == Gentleman.BUBBA) {
            randomiseBubba()
        } else if (i == Gentleman.SUMMER_COSTUME) {
            randomiseSummerCostume()
        } else if (i == Gentleman.BIKER) {
            randomiseBiker()
        } else if (i == Gentleman.TRAIN_ENGINEER) {
            randomiseTrainEngineer()
        } else {
            randomiseAnyone()
        }
        randomiseAfter()
    }


    /**
     * Draws the bear skin with a 25% chance of a hat picked from USHANKA, plus CAP and SUMMER_HAT
     * above 15. Because hatIndex is no longer -1, randomiseHat then only colours that hat. The hat
     * layer is scaled by 1.3 for the ushanka and 1.5 otherwise, and shifted by BEAR_HAT_SHIFT
     * times vectorScale; with vectorScale 2 the shift is (-10.5, about -7.17).
     */
    private fun addBear(a: Armature) {
        val hats = ArrayList<Int?>()
        val hatIndeces: Array<Int?>
        hats.add(USHANKA)
        if (myTemperature > 15) {
            hats.add(CAP)
            hats.add(SUMMER_HAT)
        }
        hatIndex = 0
        if ((Math.random() < 0.25)) {
            hatIndeces = hats.toTypedArray<Int?>()
            hatIndex = RandomUtil.pickRandom<Int?>(hatIndeces)!!
        }
        randomiseHat()
        hideExtraBones(a)
        addSkin(a, "bear")
        val bone = a.findBone("Head")
        val dob = addHat(bone)
        if (dob != null) {
            val scale = if (hatIndex == USHANKA) 1.3f else 1.5f
            dob.scaleX = scale
            dob.scaleY = scale
            dob.x = dob.x + BEAR_HAT_SHIFT.x * gentleman.vectorScale
            dob.y = dob.y + BEAR_HAT_SHIFT.y * gentleman.vectorScale
        }
    }

    /**
     * Sets a fixed white skin tone and light hair, hides the extra bones, adds the claus skin to
     * every bone, and adds the face plus beard and moustache.
     */
    private fun addClaus(a: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        hideExtraBones(a)
        addSkin(a, "claus")
        val bone = a.findBone("Head")
        addFace(bone)
        bone.addWithColor("beard", hairColor)
        bone.addWithColor("moustache", hairColor)
    }

    /**
     * Works like addClaus but leaves the hand and umbrella bones visible; for this role
     * doCreateUmbrellaContent puts a moroz layer on the umbrella bone.
     */
    private fun addMoroz(a: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        addSkin(a, "moroz")
        val bone = a.findBone("Head")
        addFace(bone)
        bone.addWithColor("beard", hairColor)
        bone.addWithColor("moustache", hairColor)
    }

    /**
     * Adds a child named after the skin to every bone of the armature, skipping null entries.
     */
    private fun addSkin(a: Armature, skin: String) {
        val bones = a.bones
        val numBones = bones.size
        for (i in 0..<numBones) {
            val bone = bones[i]
            bone?.addDobOrNull(skin)
        }
    }



    companion object {
        const val BEAR_SKIN: String = "bear"
        const val MOROZ_SKIN: String = "moroz"
        const val CLAUS_SKIN: String = "claus"
        /**
         * Lists the same three names as the constants above; removeSkins detaches children with
         * these names.
         */
        private val SKINS = arrayOf("bear", "moroz", "claus")

        /**
         * Unscaled offset, multiplied by gentleman.vectorScale in addBear.
         */
        private val BEAR_HAT_SHIFT = Point2(-5.25f, -3.5874999f)

        // Index constants are assigned sequentially; the *_COUNT fields end up holding the array sizes
        private var HAIR_COUNT = 0
        private val HAIR = HAIR_COUNT++
        private val BALD = HAIR_COUNT++
        private var HAT_COUNT = 1
        /**
         * Starting at 1 leaves index 0 free for no hat, which matches "no" as the first entry of
         * HAT_NAMES; the count ends at 11, the size of pHat.
         */
        private val CUP = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val HAT = HAT_COUNT++
        private val USHANKA = HAT_COUNT++
        private val BASEBALL_CAP = HAT_COUNT++
        private val CYLINDER = HAT_COUNT++
        private val PANAMA = HAT_COUNT++
        private val MILITARY_HAT = HAT_COUNT++
        private val PEAKED_HAT = HAT_COUNT++
        val SUMMER_HAT = HAT_COUNT++
        private val HAT_NAMES = arrayOf(
            "no",
            "cup",
            "cap",
            "hat",
            "ushanka",
            "baseballHat",
            "cylinder",
            "panama",
            "militaryHat",
            "peakedHat",
            "summerHat"
        )
        /**
         * Runs from TSHIRT 0 to WINTER_JACKET 4, leaving COAT_COUNT at 5, the size of pCoat.
         */
        private var COAT_COUNT = 0
        private val TSHIRT = COAT_COUNT++
        private val SHIRT_LONG = COAT_COUNT++
        private val JACKET = COAT_COUNT++
        private val COAT = COAT_COUNT++
        private val WINTER_JACKET = COAT_COUNT++
        var SLEEVE_LONG: Int = 1
        /**
         * SLEEVE_LONG 1 and SLEEVE_SHORT 2 sit next to the bare-arm value 0 that randomiseSleeves
         * uses.
         */
        var SLEEVE_SHORT: Int = 2
        /**
         * Starting at 1 keeps 0 for the randomiser's no-item result, so the items become 1, 2 and
         * 3.
         */
        private var HAND_ITEM_COUNT = 1
        val DIPLOMAT: Int = HAND_ITEM_COUNT++
        val PORTFEL: Int = HAND_ITEM_COUNT++
        val VIOLIN: Int = HAND_ITEM_COUNT++

        private var SHOE_COUNT = 0
        /**
         * BOOT is 0, SHOE 1 and SHOE2 2; SHOE_COUNT ends at 3, the size of pShoe.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
        private val SHOE2 = SHOE_COUNT++

        const val SIT_FRONT_POSTURE_COUNT: Int = 9
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5
    }

    init {

        // Passes the sitting-front posture count (9) and the newspaper posture index (5) to the
        // base class fields.
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }
}
