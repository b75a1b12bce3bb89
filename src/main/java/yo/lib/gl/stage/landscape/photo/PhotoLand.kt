package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import app.gl.Texture
import app.gl.TextureFrame
import app.gl.TextureSprite
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandPart

/**
 * The land of a photo landscape: the photo, cut by its mask, loaded with its depth and parallax
 * maps by the preload. While parallax is on and the parallax map is there, the view moves the
 * photo with the device.
 */
class PhotoLand(path: String) : LandPart(path) {
    var photoSprite: TextureSprite? = null
        private set
    var maskBitmap8: Bitmap? = null
        private set
    var parallaxEnabled = false
    private var photoTexture: Texture? = null
    private var depthTexture: Texture? = null
    private var parallaxTexture: Texture? = null
    private var photoScale = 1f
    private var debugParallaxQuality = -1
    private var debugParallaxFocus = Float.NaN
    private var debugParallaxRadius: Point2? = null

    fun haveParallaxTexture(): Boolean = parallaxTexture != null

    fun setDebugParallaxQuality(value: Int) {
        debugParallaxQuality = value
    }

    fun setDebugParallaxFocus(value: Float) {
        debugParallaxFocus = value
    }

    fun setDebugParallaxRadius(value: Point2?) {
        debugParallaxRadius = value
    }

    override fun doCreatePreloadTask(): Task2 {
        val task = PhotoLoadTask(view as PhotoLandscapeView)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!task.isSuccess || isDisposed) return
                photoTexture = task.texture
                depthTexture = task.depthTexture
                parallaxTexture = task.parallaxTexture
                maskBitmap8 = task.maskBitmap8
                photoScale = task.scale
                if (isAttached) addPhoto()
            }
        }
        return task
    }

    private fun addPhoto() {
        val texture = photoTexture ?: return
        if (photoSprite != null) return
        val sprite = TextureSprite(TextureFrame(texture))
        sprite.name = "photo"
        // The photo may have been read downsampled; the scale brings it back to the land's size.
        sprite.scaleX = photoScale
        sprite.scaleY = photoScale
        (dob as DisplayObjectContainer).addChildAt(sprite, 0)
        photoSprite = sprite
    }

    override fun doAttach() {
        super.doAttach()
        addPhoto()
    }

    override fun doDetach() {
        val sprite = photoSprite ?: return
        sprite.parent?.removeChild(sprite)
        sprite.dispose()
        photoSprite = null
    }

    override fun doDispose() {
        photoTexture?.dispose()
        depthTexture?.dispose()
        parallaxTexture?.dispose()
        maskBitmap8?.recycle()
        photoTexture = null
        depthTexture = null
        parallaxTexture = null
        maskBitmap8 = null
        super.doDispose()
    }
}
