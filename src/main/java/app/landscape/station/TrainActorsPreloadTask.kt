/*
 * Loads train assets as two child tasks: a sprite tree from the train_collection texture folder
 * and an armature factory collection for the train skeleton. doInit creates both tasks, and
 * doFinish relies on them. When the whole composite succeeds, doFinish sets the texture filtering
 * and attaches the sprite tree to the armature collection. The armature child is removed from the
 * composite when it finishes. The exception is a run that ends uncancelled with a null cache; then
 * an exception is recorded instead.
 */
package app.landscape.station

import rs.lib.gl.atlas.RenderTask
import rs.lib.gl.atlas.SpriteTree
import rs.lib.gl.atlas.SpriteTreeDiskLoadTask
import rs.lib.gl.dragonbones.ArmatureFactoryCache
import rs.lib.gl.dragonbones.ArmatureFactoryCollectionLoadTask
import rs.lib.mp.Crashlytics
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.Landscape

class TrainActorsPreloadTask(private val landscape: Landscape) : CompositeTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeDiskLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // The sprite tree is linked only when the whole composite succeeded.
        if (!isSuccess) return
        val spriteTree = checkNotNull(spriteTreeLoadTask.spriteTree)
        spriteTree.texture.setFiltering(2)
        getArmatureFactoryCollection().setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val path = landscape.assetsTextureDir + "/train_collection"
        val spriteTask = SpriteTreeDiskLoadTask(landscape.yostage.renderer, path, true)
        add(spriteTask)
        spriteTreeLoadTask = spriteTask
        val task = ArmatureFactoryCollectionLoadTask(landscape.assetsTextureDir)
        task.addArmatures(arrayOf("train_collection_skeleton"), 1.0666667f)
        add(task)
        // This callback runs when the armature task itself finishes, before the composite's
        // doFinish.
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val t = event.getTask() as ArmatureFactoryCollectionLoadTask
                if (!t.isCancelled() && t.cache == null) {
                    Crashlytics.recordException(IllegalStateException("Americana actors load failed"))
                    return
                }
                removeChild(this@TrainActorsPreloadTask.armatureFactoryCollectionLoadTask)
            }
        }
        armatureFactoryCollectionLoadTask = task
    }

    /**
     * The trains' sprite tree, once loaded.
     */
    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree

    /**
     * Returns the armature task's cache, which is filled only after that task has finished
     * loading.
     */
    fun getArmatureFactoryCollection(): ArmatureFactoryCache {
        return armatureFactoryCollectionLoadTask.cache
    }
}
