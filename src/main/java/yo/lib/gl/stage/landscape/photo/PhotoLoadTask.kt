/*
 * Loads a photo landscape's photo texture, plus optional depth, parallax and water mask grayscale
 * textures, as child tasks of one composite task. When the landscape id is a web address, doStart
 * first queues a deferred download of the needed files. It then creates each Texture, gives it its
 * load-task builder and adds the created load task as a child. When the children end, doFinish
 * either disposes every texture on cancel or error, or keeps them, derives scale from the photo's
 * sample size and fills in the water mask bounding box. The texture, mask and scale properties are
 * only meaningful after a successful finish.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.opengl.GLES20
import app.core.DebugLog
import app.bitmap.ByteBufferPixelBuffer
import app.bitmap.PixelBuffer
import app.gl.Texture
import app.gl.TextureBase
import rs.lib.mp.PlatformUtils
import rs.lib.mp.display.Rect2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.DepthInfo
import yo.lib.gl.stage.landscape.WaterManifest

class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : CompositeTask() {
    /**
     * Single-channel mask bitmap taken from the photo texture load task on success; it stays null
     * after a cancel or error.
     */
    var maskBitmap8: Bitmap? = null
        private set
    var texture: Texture? = null
        private set
    var depthTexture: Texture? = null
        private set
    @JvmField
    var scale = 1f
    var parallaxTexture: Texture? = null
        private set
    var waterMaskTexture: Texture? = null
        private set

    /**
     * Kept so doFinish can cancel the photo load if it is still running, or recycle its mask
     * bitmap after a failure.
     */
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null

    /**
     * Held only so doFinish can see whether the parallax load reported an error.
     */
    private var parallaxTextureLoadTask: TextureBase? = null

    init {
        // Construction fails at once when the view has no landscape, because doStart reads its
        // info and manifest.
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")
        name = "PhotoLoadTask(), landscape.id=" + landscapeView.info.landscapeInfo.id
    }

    @TargetApi(12)
    override fun doFinish(e: TaskEvent) {
        // Read before super.doFinish; doStart always sets it, so a finish without a start fails
        // here.
        val photoTextureLoadTask: PhotoTextureLoadTask = checkNotNull(photoTextureLoadTask)
        super.doFinish(e)
        // On cancel or error, each texture created in doStart is disposed and cleared, so no
        // half-loaded texture stays reachable through the properties.
        if (isCancelled || error != null) {
            texture?.let {
                it.dispose()
                texture = null
            }
            depthTexture?.let {
                it.dispose()
                depthTexture = null
            }
            parallaxTexture?.let {
                it.dispose()
                parallaxTexture = null
            }
            waterMaskTexture?.let {
                it.dispose()
                waterMaskTexture = null
            }
            // A photo load that is still running is cancelled and its reference kept; otherwise
            // its mask bitmap is recycled here and the reference dropped.
            if (photoTextureLoadTask.isRunning) {
                photoTextureLoadTask.cancel()
            } else {
                photoTextureLoadTask.maskBitmap8?.recycle()
                this.photoTextureLoadTask = null
            }
            return
        }
        // A failed parallax load drops only the parallax texture; the photo, depth and water
        // results are still kept.
        if (parallaxTextureLoadTask?.error != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }
        val texture = checkNotNull(texture)
        scale = 1f / texture.sampleSize
        this.maskBitmap8 = photoTextureLoadTask.maskBitmap8

        // Runs only when the water mask has pixel data. A maskRect already stored on the water
        // info is used as is; otherwise the box is computed from the pixels and saved into
        // maskRect, so later loads skip the scan.
        waterMaskTexture?.pixelBuffer?.let { pixelBuffer ->
            val water = checkNotNull(landscapeView.info.water)
            val waterManifest = water.manifest
            val maskRect = water.maskRect
            when (maskRect) {
                null -> {
                    waterManifest.maskAabb = getMaskAABB(pixelBuffer)
                    water.maskRect = Rect2(
                        waterManifest.maskAabb.x, waterManifest.maskAabb.y,
                        waterManifest.maskAabb.width, waterManifest.maskAabb.height
                    )
                }
                else -> waterManifest.maskAabb = maskRect
            }
        }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException(
                "myLandscapeView.landscape is null, v.isDisposed=" + landscapeView.isDisposed + ", v.isAttached=" + landscapeView.isAttached + ", "
                        + "v.name=" + landscapeView.name
            )
        }

        val landscapeInfo = landscapeView.info.landscapeInfo
        // A local landscape needs a file path unless it is addressed by a content URI; the
        // exception message carries the landscape info and the debug log buffer.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null) {
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    ${landscapeInfo}, log...
    ${DebugLog.logBuffer}
""".trimIndent()
            )
        }

        val id = landscapeInfo.id
        val info = landscapeView.info
        val manifest = info.manifest
        val depthInfo: DepthInfo? = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterManifest: WaterManifest? = manifest.water

        // Web-hosted landscapes get a download child, added ahead of the texture loads; every
        // child here uses the "successive" thread.
        if (id.startsWith("http") || id.startsWith("https")) {
            val filesDownloadTask = DeferredTask(PlatformUtils.getSharedFactory(), object : TaskBuilder {
                override fun build(): Task2 {
                    val tasks = CompositeTask()
                    // The builder runs later; if this task has already finished by then, an empty
                    // composite is returned and nothing is downloaded.
                    if (isFinished) {
                        return tasks
                    }
                    tasks.add(landscapeView.createFileDownloadTask("mask.png"))
                    tasks.add(landscapeView.createFileDownloadTask("photo.jpg"))
                    if (depthInfo != null) {
                        tasks.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                    }
                    parallaxInfo?.let {
                        // The parallax and water mask downloads are added with the extra true
                        // flag, unlike the mask, photo and depth downloads.
                        tasks.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                    }
                    waterManifest?.let {
                        tasks.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                    }
                    return tasks
                }
            })
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            add(filesDownloadTask, inheritThread = false, thread = "successive")
        }

        val yoStage = landscapeView.yostage
        val landscape = landscapeInfo.manifest
        val landscapeName = landscape.name
        val texture = Texture(yoStage.renderer.textureManager)
        texture.setName("photo, landscape.name=$landscapeName")
        val photoTextureLoadTask = PhotoTextureLoadTask.Builder(texture, info)
        // cleanAlphaForFirstPixelRow is set on the builder, while createMaskBitmap8 is set on the
        // created task so doFinish can take maskBitmap8 from it.
        photoTextureLoadTask.cleanAlphaForFirstPixelRow = true
        texture.setLoadTaskBuilder(photoTextureLoadTask)
        val loadTexture = photoTextureLoadTask.create() as PhotoTextureLoadTask
        loadTexture.createMaskBitmap8 = true
        this.photoTextureLoadTask = loadTexture
        add(loadTexture, inheritThread = false, thread = "successive")
        this.texture = texture
        if (depthInfo != null) {
            // The file name is prefixed with info.id when present, so id "abc" gives
            // "abc_depth_map.jpg"; otherwise the bare name is used. Depth, parallax and water
            // textures all use the single-channel luminance format.
            val depthTextureName = info.id?.let { "${it}_depth_map.jpg" } ?: "depth_map.jpg"
            val depthTexture = Texture(yoStage.renderer.textureManager)
            depthTexture.pixelFormat = GLES20.GL_LUMINANCE
            depthTexture.setName("depth, landscape.name=$landscapeName")
            val grayscaleTextureBuilder =
                GrayscaleTextureLoadTask.Builder(depthTexture, landscapeInfo, depthTextureName)
            add(grayscaleTextureBuilder.create(), inheritThread = false, thread = "successive")
            depthTexture.setLoadTaskBuilder(grayscaleTextureBuilder)
            this.depthTexture = depthTexture
        }
        if (parallaxInfo != null) {
            val parallaxTextureName = info.id?.let { "${it}_parallax_map.jpg" } ?: "parallax_map.jpg"
            val parallaxTexture = Texture(yoStage.renderer.textureManager)
            parallaxTexture.pixelFormat = GLES20.GL_LUMINANCE
            parallaxTexture.setName("parallax, landscape.name=$landscapeName")
            val grayscaleTextureBuilder =
                GrayscaleTextureLoadTask.Builder(parallaxTexture, landscapeInfo, parallaxTextureName)
            this.parallaxTextureLoadTask = grayscaleTextureBuilder.create().apply {
                // Added with the extra true flag and inheritThread = true, unlike the depth load;
                // the task is also stored for the error check in doFinish.
                this@PhotoLoadTask.add(this, true, inheritThread = true, thread = "successive")
            }
            parallaxTexture.setLoadTaskBuilder(grayscaleTextureBuilder)
            this.parallaxTexture = parallaxTexture
        }
        if (waterManifest != null) {
            val waterTextureName = info.id?.let { "${it}_water_mask.png" } ?: "water_mask.png"
            val waterMaskTexture = Texture(yoStage.renderer.textureManager)
            waterMaskTexture.pixelFormat = GLES20.GL_LUMINANCE
            waterMaskTexture.setName("water mask, landscape.name=$landscapeName")
            val grayscaleTextureBuilder =
                GrayscaleTextureLoadTask.Builder(waterMaskTexture, landscapeInfo, waterTextureName)
            // The water mask load starts at sample size 1.
            grayscaleTextureBuilder.startSampleSize = 1
            add(grayscaleTextureBuilder.create(), inheritThread = true, thread = "successive")
            waterMaskTexture.setLoadTaskBuilder(grayscaleTextureBuilder)
            this.waterMaskTexture = waterMaskTexture
        }
    }

    /**
     * Returns the bounding box of the non-zero pixels of the mask, in coordinates normalized to 0..1.
     */
    fun getMaskAABB(mask: PixelBuffer): Rect2 {
        // Expects a byte-array-backed buffer with one byte per pixel, indexed as col + row *
        // width.
        mask as ByteBufferPixelBuffer
        val array = mask.buffer.array() as ByteArray
        // These defaults cover the full 0..1 area, and they are returned unchanged for an all-zero
        // mask.
        var top = 0f
        var bottom = 1f
        var left = 0f
        var right = 1f
        var topFound = false
        var bottomFound = false
        var leftFound = false
        var rightFound = false
        var row = 0
        // Scans rows from the top and stops at the first row that holds any non-zero byte.
        while (row < mask.height && !topFound) {
            row2@ for (col in 0 until mask.width) {
                if (array[col + row * mask.width] != 0.toByte()) {
                    top = row / (mask.height - 1).toFloat()
                    topFound = true
                    break@row2
                }
            }
            row++
        }
        // Scans rows from the bottom upward in the same way to find the lowest non-zero row.
        row = mask.height - 1
        while (row >= 0 && !bottomFound) {
            row2@ for (col in 0 until mask.width) {
                if (array[col + row * mask.width] != 0.toByte()) {
                    bottom = row.toFloat() / (mask.height - 1).toFloat()
                    bottomFound = true
                    break@row2
                }
            }
            row--
        }
        // In the two loops below, row holds a column index and col holds a row index. Columns are
        // scanned left to right, then right to left.
        row = 0
        while (row < mask.width && !leftFound) {
            row2@ for (col in 0 until mask.height) {
                if (array[row + col * mask.width] != 0.toByte()) {
                    left = row / (mask.width - 1).toFloat()
                    leftFound = true
                    break@row2
                }
            }
            row++
        }
        row = mask.width - 1
        while (row >= 0 && !rightFound) {
            row2@ for (col in 0 until mask.height) {
                if (array[row + col * mask.width] != 0.toByte()) {
                    right = row.toFloat() / (mask.width - 1).toFloat()
                    rightFound = true
                    break@row2
                }
            }
            row--
        }
        // Example: in a 5x5 mask whose only non-zero bytes sit in row 2, columns 1 to 3, top =
        // bottom = 2/4 = 0.5, left = 1/4 = 0.25 and right = 3/4 = 0.75. That gives Rect2(0.25,
        // 0.5, 0.5, 0).
        return Rect2(left, top, right - left, bottom - top)
    }
}
