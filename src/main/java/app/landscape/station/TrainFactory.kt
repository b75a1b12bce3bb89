/*
 * Assembles randomised trains for the station scene. Each public builder creates a Train or
 * PassengerTrain, attaches a locomotive, and then attaches vans or carriages in order. Display
 * objects come from the SpriteTree by symbol name, and the steam engine's skeleton comes from the
 * armature factory cache. Engineers and passengers come from one PassengerFactory.
 * buildRandomTrain picks a goods layout through a chain of Math.random draws. Most layouts reuse
 * one GoodsVan.Template across a block of vans, so the block looks alike while each van still
 * calls its own randomise.
 */
package app.landscape.station

import dragonBones.Armature
import rs.lib.gl.atlas.SpriteTree
import rs.lib.gl.dragonbones.ArmatureFactoryCache
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.Locomotive
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import rs.lib.util.RandomUtil
import app.core.DebugLog
import kotlin.random.Random
import java.util.ArrayList

class TrainFactory(
    private val landscapeView: LandscapeView,
    private val spriteTree: SpriteTree,
    private val armatureFactoryCollection: ArmatureFactoryCache,
    manFactory: ClassicManFactory,
    menDensityController: MenDensityController,
) {
    /**
     * One PassengerFactory serves every engineer and carriage this factory creates.
     */
    private val passengerFactory = PassengerFactory(manFactory, menDensityController)

    private fun createGoodsVan(train: Train): GoodsVan {
        // The built object is cast to a container; if the sprite tree returns anything else, the
        // cast throws ClassCastException.
        val container = spriteTree.buildDob("GoodsVan") as DisplayObjectContainer
        return GoodsVan(train, spriteTree, landscapeView, container)
    }

    private fun createCarriage(train: PassengerTrain): Carriage {
        val container = spriteTree.buildDob("SemiCarriage") as DisplayObjectContainer
        return Carriage(train, spriteTree, landscapeView, container, passengerFactory)
    }

    /**
     * Builds a diesel train of 1 to 5 container blocks: the block count starts at 1 or 2, gains 1
     * with probability 0.4, and gains 2 more with probability 0.1.
     */
    private fun buildContainerTrain(): Train {
        val train = Train(landscapeView, "goods")
        val locomotive = createDieselLocomotive(train)
        train.attachVan(locomotive)
        var containerCenterCount = if (Math.random() < 0.4) 2 else 1
        if (Math.random() < 0.4) containerCenterCount++

        if (Math.random() < 0.1) {
            containerCenterCount += 2
        }

        for (i in 0..<containerCenterCount) {
            // The first block gets a wider spread (5 instead of 3), and one time in ten the spread
            // grows by 1 or 2, because 1 + random*2 truncates to 1 or 2.
            var gaussianCount = if (i == 0) 5 else 3
            if (Math.random() < 0.1) {
                gaussianCount += (1 + Math.random() * 2).toInt()
            }
            val template = GoodsVan.Template()
            template.type = "container"
            template.randomise()
            // Block length is 1 plus the RandomUtil.nextGaussian draw times the spread, truncated
            // toward zero. A draw of 0.5 with spread 5 gives 3.5, so 3 vans. A draw of -0.2 or
            // less with spread 5 gives 0 or fewer, so the block is empty and the train may end up
            // with only its locomotive.
            val count = (1 + RandomUtil.nextGaussian() * gaussianCount).toInt()
            for (k in 0..<count) {
                val van = createGoodsVan(train)
                // Every van in the block shares this template, so the block matches; each van's
                // randomise runs after the template is assigned.
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    private fun createDieselLocomotive(train: Train): DieselLocomotive {
        val engineer = this.passengerFactory.randomiseEngineer()
        val light = spriteTree.buildDob("TrainHeadLight") as DisplayObject
        val container = spriteTree.buildDob("DieselLocomotive") as DisplayObjectContainer
        return DieselLocomotive(train, landscapeView, container, engineer, light)
    }

    private fun createLocomotive(train: Train, type: String): Locomotive {
        // Only "steamer" and "diesel" are accepted; any other string throws
        // IllegalArgumentException, and buildMixedGoodsTrain only ever passes those two.
        return when (type) {
            "steamer" -> createSteamerLocomotive(train)
            "diesel" -> createDieselLocomotive(train)
            else -> throw IllegalArgumentException("Unexpected type, type=$type")
        }
    }

    private fun buildOpenContainerTrain(): Train {
        val train = Train(landscapeView, "goods")
        val locomotive = createSteamerLocomotive(train)
        train.attachVan(locomotive)
        // The group count is 1 to 3, never more than the three loads listed below, so each group
        // can take its own load from the list.
        var count = if (Math.random() < 0.4) 2 else 1
        if (Math.random() < 0.4) count++

        val loads = mutableListOf("empty", "coal", "sand")
        for (i in 0..<count) {
            // A null pick stops the build with IllegalStateException through error.
            val load = RandomUtil.pickAndRemove(loads) ?: error("Check failed.")
            var gaussianCount = if (i == 0) 5 else 2
            if (Math.random() < 0.1) {
                gaussianCount += (1 + Math.random() * 2).toInt()
            }
            val vanCount = (1 + RandomUtil.nextGaussian() * gaussianCount).toInt()
            for (j in 0..<vanCount) {
                val van = createGoodsVan(train)
                van.type = "openContainer"
                van.openContainerLoad = load
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    private fun createSteamerLocomotive(train: Train): SteamerLocomotive {
        // includePivot is set on the cached factory before buildArmature, so the SteamerEngine
        // armature is built with that setting.
        val armatureFactory = armatureFactoryCollection.getFactory("train_collection_skeleton")
        armatureFactory.includePivot = true
        val armature: Armature = armatureFactory.buildArmature("SteamerEngine")
        val engineer = this.passengerFactory.randomiseEngineer()
        val light = spriteTree.buildDob("TrainHeadLight") as DisplayObject
        val container = spriteTree.buildDob("Steamer2") as DisplayObjectContainer
        return SteamerLocomotive(train, landscapeView, container, armature, engineer, light)
    }

    /**
     * Builds a diesel train of 1 to 3 tank blocks, each with its own template. The base spread is
     * 4, raised by RandomUtil.randomIntBetween(2, 5) one time in ten. Block length is 1 +
     * draw*spread truncated toward zero; for example, a draw of 0.75 with spread 4 gives 4 vans.
     */
    private fun buildTankVanTrain(): Train {
        val train = Train(landscapeView, "goods")
        val locomotive = createDieselLocomotive(train)
        train.attachVan(locomotive)
        var containerCenterCount = if (Math.random() < 0.4) 2 else 1
        if (Math.random() < 0.4) containerCenterCount++
        for (i in 0..<containerCenterCount) {
            val template = GoodsVan.Template()
            template.type = "tank"
            template.randomise()
            var count = 4
            if (Math.random() < 0.1) {
                count += RandomUtil.randomIntBetween(2, 5)
            }

            val finalCount = (1 + RandomUtil.nextGaussian() * count).toInt()
            for (j in 0..<finalCount) {
                val van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
        }
        return train
    }

    private fun buildWoodTrain(): Train {
        val train = Train(landscapeView, "goods")
        val locomotive = createSteamerLocomotive(train)
        train.attachVan(locomotive)
        // Random.nextInt excludes its upper bound, so this yields 3 to 8 vans; no template is
        // used, so each wood van randomises on its own.
        val vanCount = Random.nextInt(3, 9)
        for (i in 0..<vanCount) {
            val van = createGoodsVan(train)
            van.type = "wood"
            van.randomise()
            train.attachVan(van)
        }
        return train
    }

    /**
     * The draws are checked in order, so the real shares are about 5% open-container, 4.75% wood,
     * 9.0% tank, 8.1% container and 73.1% mixed. For example, wood needs the first draw to miss
     * (0.95) and the second to hit (0.05).
     */
    fun buildRandomTrain(): Train {
        if (Math.random() < 0.05) return buildOpenContainerTrain()
        if (Math.random() < 0.05) return buildWoodTrain()
        if (Math.random() < 0.1) return buildTankVanTrain()
        if (Math.random() < 0.1) return buildContainerTrain()
        return buildMixedGoodsTrain()
    }

    fun buildMixedGoodsTrain(): Train {
        val train = Train(landscapeView, "goods")
        // The group count starts at 2 (90% of the time) or 1, then gains 1 at 50%, 1 at 50% and 1
        // at 10%, giving 1 to 5 groups.
        var trainSize = if (Math.random() < 0.9) 2 else 1
        if (Math.random() < 0.5) trainSize++
        if (Math.random() < 0.5) trainSize++
        if (Math.random() < 0.1) trainSize++

        val vans = ArrayList<GoodsVan>()
        var canBeSteamer = true
        for (i in 0..<trainSize) {
            // Each group has its own template and 1 + draw*3 vans truncated toward zero, so a
            // group can be empty.
            val gaussianSize = (1 + RandomUtil.nextGaussian() * 3).toInt()
            val template = GoodsVan.Template()
            template.randomise()
            for (j in 0..<gaussianSize) {
                val van = createGoodsVan(train)
                van.template = template
                van.randomise()
                // The van type is read only after the template and randomise have both been
                // applied.
                if (van.type == "container" || van.type == "tank") {
                    canBeSteamer = false
                }
                vans.add(van)
            }
        }
        // Container and tank vans always get a diesel locomotive
        val locomotiveType = if (canBeSteamer && Math.random() < 0.9) "steamer" else "diesel"

        // The locomotive is attached only now, ahead of the collected vans, because its type
        // depends on every van built above; attaching it before the vans keeps it at the head, as
        // in the other builders.
        val locomotive = createLocomotive(train, locomotiveType)
        train.attachVan(locomotive)
        for (van in vans) {
            train.attachVan(van)
        }
        return train
    }

    fun buildTextureTankTrain(): Train {
        val train = Train(landscapeView, "goods")
        val locomotive = createDieselLocomotive(train)
        train.attachVan(locomotive)
        // Random.nextInt excludes 6, so the train gets 3 to 5 tank vans, all sharing one template
        // with textureName "texture".
        val trainLength = Random.nextInt(3, 6)
        val template = GoodsVan.Template()
        template.type = "tank"
        template.textureName = "texture"
        template.randomise()
        for (i in 0..<trainLength) {
            val van = createGoodsVan(train)
            van.template = template
            van.randomise()
            train.attachVan(van)
        }
        return train
    }

    fun buildPassengerTrain(): Train {
        val train = PassengerTrain(landscapeView)
        // DebugLog.errorCount is used as a flag: when it is true, the carriage colour is fixed
        // here and a post van is always added below.
        if (DebugLog.errorCount) {
            train.carriageColor = 0x517840
        }
        train.randomise()
        // Apart from that flag, a post van appears 30% of the time.
        val hasPostVan = Math.random() < 0.3 || DebugLog.errorCount

        val locomotive = createSteamerLocomotive(train)
        train.attachVan(locomotive)
        // The layout is steamer, first carriage, second carriage, then either a post van or a
        // third carriage; the second carriage is marked last only when the post van follows it.
        val carriage = createCarriage(train)
        carriage.first = true
        carriage.randomise()
        train.attachVan(carriage)

        val carriage2 = createCarriage(train)
        carriage2.last = hasPostVan
        carriage2.randomise()
        train.attachVan(carriage2)

        if (hasPostVan) {
            val template = GoodsVan.Template()
            template.type = "ntv"
            template.design = "post"
            // The post van takes train.carriageColor as it stands after train.randomise above, so
            // its colour follows the carriages.
            template.primaryColor = train.carriageColor
            template.randomise()

            val goodsVan = createGoodsVan(train)
            goodsVan.template = template
            goodsVan.randomise()
            train.attachVan(goodsVan)
        } else {
            val carriage3 = createCarriage(train)
            carriage3.last = true
            carriage3.randomise()
            train.attachVan(carriage3)
        }

        return train
    }
}
