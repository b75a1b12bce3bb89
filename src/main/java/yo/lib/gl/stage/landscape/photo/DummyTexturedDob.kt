/*
 * Renders the photo landscape's content container into an offscreen texture the size of the land,
 * rather than to the screen. The constructor allocates the texture and builds a pixel-to-clip
 * projection. doRender binds the texture as a framebuffer and clears it, then temporarily swaps
 * the renderer's projection and matrix to draw the container. It then restores the prior
 * framebuffer, projection and viewport. A flag keeps a nested doRender from starting a second
 * pass.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20

import app.core.DebugLog
import rs.lib.mp.display.MatrixUtil
import app.gl.BitmapTexture
import app.gl.GlDisplayObject
import app.gl.Matrix3x2
import rs.lib.pixi.PixiRendererImpl
import rs.lib.pixi.StageImpl

class DummyTexturedDob(val photoLand: PhotoLand): GlDisplayObject() {
    private var isRendering = false
    private var projection = MatrixUtil.identity4()
    private val contextTransform = MatrixUtil.identity3()
    val renderTexture: BitmapTexture

    init {
        val stage = checkNotNull(photoLand.stage)
        val renderer = stage.eventHub as PixiRendererImpl
        renderTexture = BitmapTexture(renderer.textureManager)
        val width = photoLand.width
        val height = photoLand.height
        renderTexture.setSize(width, height)
        // Maps pixel x 0..width to clip -1..1 and flips y so pixel row 0 lands at clip +1; with
        // width 800, x=400 gives 400*0.0025-1=0.
        projection[0] = 2f / width
        projection[5] = -2f / height
        projection[12] = -1f
        projection[13] = 1f
    }

    override fun doInit() {
    }

    override fun doRender(transform: FloatArray) {
        // Guards against re-entrant rendering
        if (isRendering) {
            return
        }
        isRendering = true
        renderer.uploadTexture(renderTexture, 0, 0)
        // Draws after this go into the texture until popFrameBuffer below.
        renderer.pushFrameBuffer(renderTexture.textureId)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTexture.glTextureName, 0)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glClearColor(1f, 1f, 1f, 0f)
        GLES20.glClearColor(0f, 1f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status!= GLES20.GL_FRAMEBUFFER_COMPLETE) {
            DebugLog.logSevere("DummyTextured.draw(), status=${status}")
        }

        GLES20.glViewport(0, 0, renderTexture.width, renderTexture.height)

        renderer.requestRedraw()

        val stage = stage as StageImpl
        val renderer = stage.eventHub as PixiRendererImpl
        val priorProjection = renderer.projectionMatrix

        // Rebuilt from the texture's current size, not the land size captured at construction.
        projection = MatrixUtil.identity4()
        projection[0] = 2f / renderTexture.width
        projection[5] = -2f / renderTexture.height
        projection[12] = -1f
        projection[13] = 1f

        renderer.projectionMatrix = projection

        val c = photoLand.contentContainer
        // The inverse of the container's world transform becomes the renderer's matrix, cancelling
        // the container's placement when it is drawn into the texture.
        Matrix3x2.invert(c.worldTransform, contextTransform)

        renderer.glMatrix = contextTransform
        renderer.rootContainer = null
        renderer.drawObject(c)

        renderer.glMatrix = null
        renderer.rootContainer = null
        renderer.clearDirty()

        renderer.popFrameBuffer()
        // Restoring the projection and screen viewport keeps later on-screen drawing unaffected by
        // this pass.
        renderer.projectionMatrix = priorProjection

        GLES20.glViewport(0, 0, renderer.viewWidth, renderer.viewHeight)

        isRendering = false
    }
}
