/*
 * Builds the cargo of one goods van on top of its trolley and tints it. randomise() settles the
 * cargo type from the van or else its Template, then hands off to one private builder per type.
 * Each builder reads the van's own setting first, then the Template's, then a random pick, so -1
 * and null mean unset. Parts come from spriteTree through the extension functions at the end,
 * which build a named node and add it to the container they are given. Template.randomise must run
 * before the van's randomise for its picks to be read.
 */
@file:JvmName("GoodsVanSpriteTree")

package yo.lib.gl.town.train

import rs.lib.gl.atlas.SpriteTree
import rs.lib.gl.flatbuffers.FbDob
import rs.lib.mp.w.ColorMatrix
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * Its look is set by randomise(); fields left at "random", -1 or null defer to template.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) :
    Van(train, landscapeView, dob) {

    /**
     * "random" defers to template.type; after randomise() it holds the type that was resolved.
     */
    var type = "random"
    var design: String? = null
    var template: Template? = null
    /**
     * -1 marks the colour as unset, so the template's colour or a random one is used instead.
     */
    var primaryColor = -1
    var textureName: String? = null
    var openContainerLoad: String? = null

    init {
        // The attach offset is scaled by landscapeVectorScale, the same way the part offsets below
        // are.
        attachX = landscapeVectorScale * 257.2f
    }

    /**
     * Adds the NTV body with no random part choice; only the colour can be random.
     */
    private fun randomiseNtv() {
        this.softBlackTrolleyTop()
        val container = this.spriteTree.findContainer("NtvVan") as DisplayObjectContainer
        container.x = GoodsVanKt.NTV_POINT.x * this.landscapeVectorScale
        container.y = GoodsVanKt.NTV_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(container)
        container.name = "ntv"
        val design = this.design ?: template?.design
        // Example: van colour -1 and template colour 5 gives 5; if both are -1, a colour is drawn
        // from getCOLORS_NTV().
        var primaryColor = this.primaryColor
        if (primaryColor == -1) primaryColor = template?.primaryColor ?: -1
        if (primaryColor == -1) {
            primaryColor = RandomUtil.pickRandom(GoodsVanKt.getCOLORS_NTV()) as Int
        }
        val body = this.spriteTree.findChild(container, "body") as DisplayObject
        // Body and top get the same tint, so the two always match.
        ColorMatrix.setFromRgb(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()

        val top = this.spriteTree.findChild(container, "top") as DisplayObject
        ColorMatrix.setFromRgb(top.requestColorTransform(), primaryColor)
        top.applyColorTransform()

        val label = this.spriteTree.findChild(container, "label") as DisplayObject
        label.alpha = 0.5f

        // findChild adds the part to the container as it finds it, so the bare call is enough to
        // make the horn show; the cast throws if the tree has no such part.
        if (design == "post") {
            // the post van must have a horn part
            this.spriteTree.findChild(container, "horn") as DisplayObject
        }
    }

    /**
     * Uses fixed tints and no random picks. The flat car is added after the barrels, so it comes
     * later in the child list.
     */
    private fun randomiseBarrels() {
        this.softBlackTrolleyTop()
        val barrels = this.spriteTree.findSprite("Barrels") as DisplayObject
        barrels.x = GoodsVanKt.BARRELS_POINT.x * this.landscapeVectorScale
        barrels.y = GoodsVanKt.BARRELS_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(barrels)
        barrels.name = "barrels"
        ColorMatrix.setFromRgb(barrels.requestColorTransform(), 9400647)
        barrels.applyColorTransform()
        val flatCar = this.spriteTree.findSprite("FlatCar") as DisplayObject
        flatCar.x = GoodsVanKt.FLAT_CAR_POINT.x * this.landscapeVectorScale
        flatCar.y = GoodsVanKt.FLAT_CAR_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(flatCar)
        flatCar.name = "flatCar"
        ColorMatrix.setFromRgb(flatCar.requestColorTransform(), 7885888)
        flatCar.applyColorTransform()
    }

    /**
     * Builds the same flat car as randomiseBarrels, with wood and poles added before it.
     */
    private fun randomiseWood() {
        this.softBlackTrolleyTop()
        val wood = this.spriteTree.findSprite("Wood") as DisplayObject
        wood.x = GoodsVanKt.WOOD_POINT.x * this.landscapeVectorScale
        wood.y = GoodsVanKt.WOOD_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(wood)
        wood.name = "wood"
        ColorMatrix.setFromRgb(wood.requestColorTransform(), 14259783)
        wood.applyColorTransform()
        val poles = this.spriteTree.findSprite("FlatCarPoles") as DisplayObject
        poles.x = GoodsVanKt.FLAT_CAR_POLES_POINT.x * this.landscapeVectorScale
        poles.y = GoodsVanKt.FLAT_CAR_POLES_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(poles)
        poles.name = "poles"
        ColorMatrix.setFromRgb(poles.requestColorTransform(), 7885888)
        poles.applyColorTransform()
        val flatCar = this.spriteTree.findSprite("FlatCar") as DisplayObject
        flatCar.x = GoodsVanKt.FLAT_CAR_POINT.x * this.landscapeVectorScale
        flatCar.y = GoodsVanKt.FLAT_CAR_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(flatCar)
        flatCar.name = "flatCar"
        ColorMatrix.setFromRgb(flatCar.requestColorTransform(), 7885888)
        flatCar.applyColorTransform()
    }

    /**
     * Precondition: the van's container must already hold a "trolley" child with a "top" child, or
     * a cast on null throws. Every builder except randomiseOpenContainer calls this first.
     */
    private fun softBlackTrolleyTop() {
        val trolley = this.getContainer().getChildByNameOrNull("trolley") as DisplayObjectContainer
        val top = trolley.getChildByNameOrNull("top") as DisplayObject
        ColorMatrix.setFromRgb(top.requestColorTransform(), 89478485)
        top.applyColorTransform()
    }

    /**
     * Unlike the other parts, its position is not multiplied by landscapeVectorScale. addChildAt 0
     * puts the load first in the container's child list.
     */
    private fun randomiseCoal() {
        val sprite = this.spriteTree.findSprite("Coal") as DisplayObjectContainer
        sprite.x = GoodsVanKt.COAL_POINT.x
        sprite.y = GoodsVanKt.COAL_POINT.y
        this.getContainer().addChildAt(sprite, 0)
        sprite.name = "coal"
        // This applies an RGB offset, not the full tint that setFromRgb applies.
        ColorMatrix.setOffsetRgb(sprite.requestColorTransform(), 2236962)
        sprite.applyColorTransform()
    }

    private fun randomiseSand() {
        val sprite = this.spriteTree.findSprite("Sand") as DisplayObject
        sprite.x = GoodsVanKt.SAND_POINT.x
        sprite.y = GoodsVanKt.SAND_POINT.y
        this.getContainer().addChildAt(sprite, 0)
        sprite.name = "sand"
        ColorMatrix.setOffsetRgb(sprite.requestColorTransform(), 10914876)
        sprite.applyColorTransform()
    }

    /**
     * Adds the container to content rather than getContainer(), and leaves the trolley top
     * untinted.
     */
    private fun randomiseOpenContainer() {
        val sprite = this.spriteTree.findSprite("VanContainer") as DisplayObjectContainer
        sprite.x = GoodsVanKt.OPEN_CONTAINER_POINT.x
        sprite.y = GoodsVanKt.OPEN_CONTAINER_POINT.y
        (this.content as DisplayObjectContainer).addChild(sprite)
        sprite.name = "container"
        val body = sprite.getChildByNameOrNull("body") as DisplayObject
        ColorMatrix.setFromRgb(body.requestColorTransform(), 6373435)
        body.applyColorTransform()

        // Example: with no van load and a template set to "coal", the coal branch runs; with no
        // template the load is "empty".
        val openContainerLoad = this.openContainerLoad ?: template?.openContainerLoad ?: "empty"

        // "empty" and any other load add nothing more.
        if (openContainerLoad == "coal") {
            this.randomiseCoal()
        } else if (openContainerLoad == "sand") {
            this.randomiseSand()
        }
    }


    /**
     * Builds an empty container and then adds only the parts that its design and texture name ask
     * for.
     */
    private fun randomiseContainer() {
        this.softBlackTrolleyTop()
        val sprite = this.spriteTree.findContainer("Container") as DisplayObject
        sprite.x = GoodsVanKt.CONTAINER_POINT.x * this.landscapeVectorScale
        sprite.y = GoodsVanKt.CONTAINER_POINT.y * this.landscapeVectorScale
        this.getContainer().addChild(sprite)
        sprite.name = "container"
        // This smart cast lets sprite be passed to findChild below.
        sprite as DisplayObjectContainer

        var design = this.design ?: template?.design

        var primaryColor = this.primaryColor
        if (primaryColor == -1) primaryColor = template?.primaryColor ?: -1
        if (primaryColor == -1) {
            primaryColor = RandomUtil.pickRandom(GoodsVanKt.getCOLORS_CONTAINER()) as Int
        }
        // A texture is added and tinted only when a name is set on the van or the template; the
        // cast throws if the tree has no part by that name.
        val textureName = this.textureName ?: this.template?.textureName
        if (textureName != null) {
            val texture = this.spriteTree.findChild(sprite, textureName) as DisplayObject
            ColorMatrix.setFromRgb(texture.requestColorTransform(), primaryColor)
            texture.applyColorTransform()
        }

        // At most one design branch matches. A design with no branch, null included, adds no
        // overlay but still gets a body and a label.
        if (design == "horizon") {
            val horizon = this.spriteTree.findChild(sprite, "horizon") as DisplayObject
            horizon.alpha = 0.8f
            horizon.data = "mirror"
        }

        if (design == "chinese") {
            val chinese = this.spriteTree.findChild(sprite, "chinese") as DisplayObject
            chinese.data = "mirror"
        }

        if (design == "sunrise") {
            val sunrise = this.spriteTree.findChild(sprite, "sunrise") as DisplayObject
            sunrise.alpha = 0.8f
            sunrise.data = "mirror"
        }

        if (design == "colombos") {
            val colombos = this.spriteTree.findChild(sprite, "colombos") as DisplayObject
            colombos.alpha = 0.8f
            colombos.data = "mirror"
        }

        if (design == "wheat") {
            val wheat = this.spriteTree.findChild(sprite, "wheat") as DisplayObject
            wheat.alpha = 0.8f
            wheat.data = "mirror"
        }

        if (design == "bananas") {
            val bananas = this.spriteTree.findChild(sprite, "bananas") as DisplayObject
            bananas.alpha = 0.8f
            bananas.data = "mirror"
        }

        // green replaces the chosen colour, so the body below is tinted with the fixed value.
        if (design == "green") {
            primaryColor = 3841119
            val green = this.spriteTree.findChild(sprite, "green") as DisplayObject
            green.alpha = 0.8f
            green.data = "mirror"
        }

        // Body and label are always added, whatever the design.
        val body = this.spriteTree.findChild(sprite, "body") as DisplayObject
        ColorMatrix.setFromRgb(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        val label = this.spriteTree.findChild(sprite, "label") as DisplayObject
        label.alpha = 0.5f
    }


    /**
     * Tints body, right plate and, when visible, the rails with one resolved colour. vegOil and
     * water return before that step.
     */
    private fun randomiseTank() {
        this.softBlackTrolleyTop()
        var logoSpriteName: String? = null

        var design = this.design ?: template?.design
        var primaryColor = this.primaryColor
        if (primaryColor == -1) primaryColor = template?.primaryColor ?: -1
        // The logo colour can come only from the template; the van has no field of its own for it.
        var logoColor = template?.logoColor ?: -1
        val tank = this.spriteTree.findContainer("Tank") as DisplayObjectContainer
        tank.x = GoodsVanKt.TANK_POINT.x
        tank.y = GoodsVanKt.TANK_POINT.y
        this.getContainer().addChild(tank)
        tank.name = "tank"

        val body = this.spriteTree.findChild(tank, "body") as DisplayObject
        val rails = this.spriteTree.findChild(tank, "rails") as DisplayObject
        // leftPlate is added so that it shows, but it is never tinted.
        this.spriteTree.findChild(tank, "leftPlate") as DisplayObject
        val rightPlate = this.spriteTree.findChild(tank, "rightPlate") as DisplayObject

        // Designs that are not listed, null included, match no branch and add no overlay.
        when (design) {
            "milk" -> {
                val milk = this.spriteTree.findChild(tank, "milk")
                val label = (milk as DisplayObjectContainer).getChildByNameOrNull("label") as DisplayObject
                label.data = "mirror"
            }
            "chem" -> {
                // A color is drawn from GoodsVanKt.getCOLORS_CHEM() only when no color came from the van or the
                // template. An icon is drawn from GoodsVanKt.getICONS_CHEM() only when the template has no
                // iconName. checkNotNull throws if the randomiser returns null.
                primaryColor = if (primaryColor == -1) GoodsVanKt.getCOLORS_CHEM().next() as Int else primaryColor
                // findChildContainer builds chem without its children, so only the parts named
                // below appear.
                val chemContainer = this.spriteTree.findChildContainer(tank, "chem") as DisplayObjectContainer
                var iconName = this.template?.iconName
                if (iconName == null) iconName = GoodsVanKt.getICONS_CHEM().next()
                this.spriteTree.findChild(chemContainer, checkNotNull(iconName)) as DisplayObject
                this.spriteTree.findChild(chemContainer, "stripe")
                // Dirt is shown on about 20% of chem tanks.
                if (Math.random() < 0.2) {
                    this.spriteTree.findChild(chemContainer, "dirt")
                }

                val label = this.spriteTree.findChild(chemContainer, "label") as DisplayObject
                label.data = "mirror"
            }
            "sulfuric" -> {
                // sulfuric always uses a fixed body colour, whatever the van or template set.
                primaryColor = 6842471
                val chemContainer = this.spriteTree.findChildContainer(tank, "chem") as DisplayObjectContainer
                val biohazard = this.spriteTree.findChild(chemContainer, "biohazard") as DisplayObject
                biohazard.color = 14791525
                val dirt = this.spriteTree.findChild(chemContainer, "dirt") as DisplayObject
                dirt.color = 4671303
                val sulfuric = this.spriteTree.findChild(chemContainer, "sulfuric") as DisplayObjectContainer
                this.spriteTree.findChild(chemContainer, "plateRight") as DisplayObject
                // Only the found plate is recoloured.
                val plateRight = this.spriteTree.findChild(chemContainer, "plateRight") as DisplayObject
                plateRight.color = 5592405

                val label = sulfuric.getChildByNameOrNull("label") as DisplayObject
                label.data = "mirror"
            }
            "propane" -> {
                val chemContainer = this.spriteTree.findChildContainer(tank, "chem") as DisplayObjectContainer
                val propane = this.spriteTree.findChild(chemContainer, "propane") as DisplayObjectContainer
                val plateRight = this.spriteTree.findChild(chemContainer, "plateRight") as DisplayObject
                plateRight.color = 5592405
                propane.data = "mirror"
            }
            "alcohol" -> {
                val alcohol = this.spriteTree.findChild(tank, "alcohol") as DisplayObjectContainer

                alcohol.data = "mirror"
            }
            "vegOil" -> {
                val vegOil = this.spriteTree.findChild(tank, "vegOil") as DisplayObjectContainer
                val label = vegOil.getChildByNameOrNull("label") as DisplayObject
                label.data = "mirror"
                val plateLabel = vegOil.getChildByNameOrNull("plateLabel") as DisplayObject
                plateLabel.data = "mirror"
                // Returning here skips the logo and the body, plate and rail tints below.
                return
            }
            "water" -> {
                val water = this.spriteTree.findChild(tank, "water") as DisplayObjectContainer
                val label = water.getChildByNameOrNull("label") as DisplayObject
                label.data = "mirror"
                val plateLabel = water.getChildByNameOrNull("plateLabel") as DisplayObject
                plateLabel.data = "mirror"
                return
            }
            "oil" -> {
                primaryColor = 4604218
                logoSpriteName = "Oil"
                // Making the rails visible is what lets the step at the end tint them.
                rails.isVisible = true
            }
            "well" -> {
                primaryColor = 16768107
                logoSpriteName = "WellLogo"
            }
            "oink" -> {
                // A white-or-dark choice is made only when no colour was set. Example:
                // primaryColor 16777215 sets plateLabelColor to 4604218, and both labels get it;
                // with 4604218 the labels keep their own colour.
                if (primaryColor == -1) {
                    primaryColor = if (Math.random() < 0.5) 16777215 else 4604218
                }
                var plateLabelColor = -1
                if (primaryColor == 16777215) {
                    plateLabelColor = 4604218
                }
                val oink = this.spriteTree.findChild(tank, "oink") as DisplayObjectContainer
                // This recolours the whole oink part only when the template picked a logo colour.
                if (logoColor != -1) oink.color = logoColor
                val label = oink.getChildByNameOrNull("label") as DisplayObject
                label.data = "mirror"
                if (plateLabelColor != -1) label.color = plateLabelColor
                val plateLabel = oink.getChildByNameOrNull("plateLabel") as DisplayObject
                if (plateLabelColor != -1) plateLabel.color = plateLabelColor
            }
            "empty" -> {
                primaryColor = 4604218

            }
        }

        // Only oil and well set a logo sprite, which is placed at the scaled tank centre and added
        // to the tank.
        if (logoSpriteName != null) {
            val logo = this.spriteTree.findSprite(logoSpriteName) as DisplayObject
            logo.x = GoodsVanKt.TANK_CENTER_POINT.x * this.landscapeVectorScale
            logo.y = GoodsVanKt.TANK_CENTER_POINT.y * this.landscapeVectorScale
            if (design == "oil") {
                logo.alpha = 0.15f
            }
            logo.data = "mirror"
            tank.addChild(logo)
        }

        ColorMatrix.setFromRgb(body.requestColorTransform(), primaryColor)
        body.applyColorTransform()
        ColorMatrix.setFromRgb(rightPlate.requestColorTransform(), primaryColor)
        rightPlate.applyColorTransform()
        // Rails that are still hidden are left untinted.
        if (rails.isVisible) {
            ColorMatrix.setFromRgb(rails.requestColorTransform(), primaryColor)
            rails.applyColorTransform()
        }
    }

    /**
     * Only the six listed types build anything. "random" with no template, or with a template that
     * has no type, matches no branch and adds no cargo.
     */
    fun randomise() {
        var type = this.type
        if (type == "random") type = this.template?.type ?: type
        if (type == "openContainer") {
            this.randomiseOpenContainer()
        } else if (type == "tank") {
            this.randomiseTank()
        } else if (type == "wood") {
            this.randomiseWood()
        } else if (type == "barrels") {
            this.randomiseBarrels()
        } else if (type == "ntv") {
            this.randomiseNtv()
        } else if (type == "container") {
            this.randomiseContainer()
        }

        // Storing the resolved type means later calls no longer read template.type.
        this.type = type
    }

    /**
     * Holds cargo picks that a van falls back to.
     */
    class Template {
        var type: String? = null
        var iconName: String? = null
        var design: String? = null
        var primaryColor = -1
        var logoColor = -1
        /**
         * Defaults to "empty", so a van with a template never falls through to its own "empty"
         * default.
         */
        var openContainerLoad = "empty"
        var textureName: String? = null

        /**
         * Fills in unset picks only for the resolved type. For ntv an already set colour is kept,
         * but container and some tank designs overwrite primaryColor.
         */
        fun randomise() {
            if (this.type == null) {
                this.type = GoodsVanKt.getVanTypeRandomiser().next()
            }
            if (type == "ntv") {
                if (this.primaryColor == -1) {
                    primaryColor = RandomUtil.pickRandom(GoodsVanKt.getCOLORS_NTV()) as Int
                }
            }
            if (type == "container") {
                // A design that is already set is kept, but its palette still replaces any preset
                // colour.
                if (design == null) {
                    design = GoodsVanKt.getContainerDesignRandomiser().next()
                }
                // Each container design has its own palette, and any other design falls back to
                // GoodsVanKt.getCOLORS_CONTAINER().
                if (design == "chinese") primaryColor = GoodsVanKt.getCOLORS_CHINESE_CONTAINER().next() as Int
                else if (design == "sunrise") primaryColor = GoodsVanKt.getCOLORS_SUNRISE_CONTAINER().next() as Int
                else if (design == "colombos") primaryColor = GoodsVanKt.getCOLORS_COLOMBOS_CONTAINER().next() as Int
                else if (design == "wheat") primaryColor = GoodsVanKt.getCOLORS_WHEAT_CONTAINER().next() as Int
                else if (design == "bananas") primaryColor = GoodsVanKt.getCOLORS_BANANAS_CONTAINER().next() as Int
                else primaryColor = RandomUtil.pickRandom(GoodsVanKt.getCOLORS_CONTAINER()) as Int

            }


            if (this.type == "openContainer") {
                // The load is always drawn again, replacing any preset value.
                this.openContainerLoad = RandomUtil.pickFromList(GoodsVanKt.getOpenContainerTypes())
            }
            if (this.type == "tank") {
                if (this.design == null) {
                    this.design = GoodsVanKt.getTankDesignRandomiser().next() as String?
                }
                // milk, chem and oink pick their colours here. Other tank designs leave
                // primaryColor as it is, and randomiseTank handles them.
                if (this.design == "milk") {
                    primaryColor = GoodsVanKt.getCOLORS_MILK().next() as Int
                }
                if (this.design == "chem") {
                    primaryColor = GoodsVanKt.getCOLORS_CHEM().next() as Int
                    this.iconName = GoodsVanKt.getICONS_CHEM().next() as String?
                }
                if (this.design == "oink") {
                    // Example: a roll of 0.3 picks 16777215 and sets no logo colour; 4604218 sets
                    // logoColor in about 70% of cases.
                    primaryColor = if (Math.random() < 0.5) 16777215 else 4604218
                    if (primaryColor == 4604218 && Math.random() < 0.7) logoColor = 14121634
                }

            }
        }
    }


}

/**
 * The cargo parts are built on demand from the van sprite tree: a container comes without its
 * parts, and each part asked for by name is built from the container's node and added to it, so a
 * van shows only the parts (design, icon, dirt) its randomisation picked.
 */
private fun SpriteTree.findContainer(name: String): DisplayObjectContainer {
    // Throws IllegalStateException naming the symbol when it is missing. The container is built
    // without children, and data keeps the node so that addPart can look up child nodes later.
    val node = checkNotNull(findSymbol(name)) { "symbol not found, name=$name" }
    val dob = buildDob(node, false) as DisplayObjectContainer
    dob.data = node
    return dob
}

/**
 * Builds a whole standalone sprite by symbol name, unlike the parts, which are looked up under a
 * container.
 */
private fun SpriteTree.findSprite(name: String): DisplayObject? = buildDob(name)

private fun SpriteTree.addPart(container: DisplayObjectContainer, name: String, deep: Boolean): DisplayObject? {
    // The parent node comes from the container's data, or else from a symbol with the container's
    // name. A container whose data was replaced, for example with "mirror", falls back to that
    // name lookup.
    val parentNode = container.data as? FbDob ?: findSymbol(container.name ?: return null) ?: return null
    // A part that is missing returns null, which the callers' casts turn into a throw.
    val node = SpriteTree.findNode(parentNode, name) ?: return null
    val dob = buildDob(node, deep)
    // Only parts built without children keep their node in data, so that they can be given parts
    // of their own later.
    if (!deep) dob.data = node
    container.addChild(dob)
    return dob
}

/**
 * Builds the named part with all its children and adds it to the container.
 */
private fun SpriteTree.findChild(container: DisplayObjectContainer, name: String): DisplayObject? =
    addPart(container, name, true)

/**
 * Builds the named part empty, so its own parts must be added one by one with findChild.
 */
private fun SpriteTree.findChildContainer(container: DisplayObjectContainer, name: String): DisplayObjectContainer? =
    addPart(container, name, false) as DisplayObjectContainer?
