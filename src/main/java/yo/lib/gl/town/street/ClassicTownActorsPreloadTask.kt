/*
 * Preloads the town's street actors by running two child tasks under one composite task: a sprite
 * tree loaded from disk and a collection of armature factories for people and animals. doInit
 * builds and adds both children and keeps them in lateinit fields, so the spriteTree and
 * armatureFactoryCollection getters must only be used after doInit has run. When the armature
 * child finishes, its callback records an exception if the cache came back null without
 * cancellation, and otherwise detaches that child from this composite. Once the whole composite
 * succeeds, doFinish sets filtering on the sprite texture and hands the sprite tree to the
 * armature cache.
 */
package yo.lib.gl.town.street

import rs.lib.gl.atlas.RenderTask
import rs.lib.gl.atlas.SpriteTree
import rs.lib.gl.atlas.SpriteTreeDiskLoadTask
import rs.lib.gl.dragonbones.ArmatureFactoryCache
import rs.lib.gl.dragonbones.ArmatureFactoryCollectionLoadTask
import rs.lib.mp.Crashlytics
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoStage

class ClassicTownActorsPreloadTask(private val myYoStage: YoStage) : CompositeTask() {
    private lateinit var mySpriteTreeLoadTask: RenderTask
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    val armatureFactoryCollection: ArmatureFactoryCache
        get() {
            return myArmatureFactoryCollectionLoadTask.cache
        }
    val spriteTree: SpriteTree
        get() {
            // Throws rather than returning null when the sprite tree has not been loaded.
            return mySpriteTreeLoadTask.spriteTree ?: error("Required value was null.")
        }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The sprite tree is only wired into the armature cache when every child succeeded.
        if (!isSuccess()) return
        val spriteTree = mySpriteTreeLoadTask.spriteTree ?: error("Required value was null.")
        spriteTree.getTexture().setFiltering(1)
        armatureFactoryCollection.setSpriteTree(spriteTree)
    }

    protected override fun doInit() {
        val spriteTreeLoadTask = SpriteTreeDiskLoadTask(myYoStage.getRenderer(), "landscape/share/town/actors", true)
        add(spriteTreeLoadTask)
        mySpriteTreeLoadTask = spriteTreeLoadTask
        val myArmatureFactoryCollectionLoadTask = ArmatureFactoryCollectionLoadTask("landscape/share/town" + "/man")
        // People and the dog share one scale, while the cat gets a larger one.
        myArmatureFactoryCollectionLoadTask.addArmatures(arrayOf<String>("gentleman", "woman", "boy", "girl"), 0.37333333f)
        val animalsPath = "landscape/share/town" + "/animals"
        myArmatureFactoryCollectionLoadTask.addArmatures(arrayOf<String>("$animalsPath/cat"), 0.53333336f)
        myArmatureFactoryCollectionLoadTask.addArmatures(arrayOf<String>("$animalsPath/dog"), 0.37333333f)
        add(myArmatureFactoryCollectionLoadTask)
        myArmatureFactoryCollectionLoadTask.onFinishCallback = object : Task2.FinishCallback {

            public override fun onFinish(e: TaskEvent) {
                val d = e.getTask() as ArmatureFactoryCollectionLoadTask
                // A cancelled load is not reported, and neither is a load whose cache is present.
                if (!d.isCancelled() && d.cache == null) {
                    Crashlytics.recordException(IllegalStateException("Americana actors load failed"))
                    return
                }
                // This reads the field assigned at the end of doInit, not the local variable of
                // the same name.
                this@ClassicTownActorsPreloadTask.removeChild(this@ClassicTownActorsPreloadTask.myArmatureFactoryCollectionLoadTask)
            }
        }
        // The local variable shadows the field, so the field is only set here, after the callback
        // has been attached.
        this.myArmatureFactoryCollectionLoadTask = myArmatureFactoryCollectionLoadTask
    }
}
