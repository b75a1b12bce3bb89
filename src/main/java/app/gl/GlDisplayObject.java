/*
 * Base class for display objects drawn with OpenGL ES 2.0. The first render against a renderer
 * initializes the object and subscribes it to that renderer's dropped event; a dropped surface
 * clears the initialized flag, so doInit runs again on the next render. Each render may set a
 * scissor clip. It then combines the object's 2D affine world transform with the renderer's
 * optional extra matrix, expands the result to 4x4 and transposes it to column-major order. It
 * premultiplies that by the projection and hands the final matrix to doRender.
 */
package app.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import kotlin.math.MathKt;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MatrixUtil;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.x.EventListener;

public abstract class GlDisplayObject extends DisplayObject {
    private boolean isGlInitialized;
    public GlRenderer renderer;
    private final float[] tempTransform = MatrixUtil.INSTANCE.identity3();
    private final float[] transpose = new float[16];
    private final float[] transform4 = new float[16];
    private final EventListener<Object> onSurfaceDropped = new EventListener<Object>() {
        @Override
        public void onEvent(Object object) {
            drop();
        }
    };

    /**
     * Unsubscribes and marks the object uninitialized but keeps the renderer reference, so the
     * next render calls init again with whichever renderer it is given.
     */
    private final void drop() {
        this.isGlInitialized = false;
        GlRenderer renderer = this.renderer;
        renderer.droppedEvent.removeListener(this.onSurfaceDropped);
    }

    /**
     * The renderer is stored before doInit runs, so a subclass can already reach it and
     * bindBaseTexture from doInit.
     */
    private final void init(GlRenderer glRenderer) {
        this.isGlInitialized = true;
        glRenderer.droppedEvent.addListener(this.onSurfaceDropped);
        this.renderer = glRenderer;
        doInit();
    }

    protected abstract void doInit();

    protected abstract void doRender(float[] transform);

    protected final boolean bindBaseTexture(Texture texture, int textureUnit, int filtering) {
        GlRenderer renderer = this.renderer;
        return renderer.uploadTexture(texture, textureUnit, filtering);
    }

    @Override
    protected void doDispose() {
        // Unsubscribes only when initialized, because drop dereferences renderer, which stays null
        // until the first render or setRenderer.
        if (this.isGlInitialized) {
            drop();
        }
    }

    public final GlRenderer getRenderer() {
        return this.renderer;
    }

    public final boolean isGlInitialized() {
        return this.isGlInitialized;
    }

    public final void render(GlRenderer glRenderer, float[] projection) {
        float[] transform;
        if (!this.isGlInitialized) {
            init(glRenderer);
        }
        // The renderer's rootContainer rectangle takes precedence over the object's own world clip
        // rectangle; if both are null, render throws.
        Rect2 rect2 = glRenderer.rootContainer;
        if (rect2 == null) {
            rect2 = getWorldClipRect();
        }
        if (rect2 != null) {
            boolean isClipped = false;
            // A rectangle with zero or negative area leaves scissoring off and only the transform
            // path runs.
            if (rect2.getArea() > 0) {
                isClipped = true;
            }
            if (isClipped) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                double projectionScaleY = glRenderer.getProjectionMatrix()[5];
                // Recovers the viewport height from the projection's y scale: an orthographic
                // projection whose [5] entry is -2/800 = -0.0025 gives -2 / -0.0025 = 800.
                int viewportHeight = MathKt.roundToInt(-2.0d / projectionScaleY);
                int left = (int) rect2.getX();
                int top = (int) rect2.getY();
                int width = (int) rect2.getWidth();
                int height = (int) rect2.getHeight();
                // Scissor y is measured from the bottom of the viewport
                GLES20.glScissor(left, (viewportHeight - top) - height, width, height);
            }
            float[] worldTransform = getWorldTransform();
            if (glRenderer.glMatrix != null) {
                float[] tempTransform = this.tempTransform;
                float[] glMatrix = glRenderer.glMatrix;
                if (glMatrix != null) {
                    // Composes two affine matrices stored row-major as [a, b, tx, c, d, ty], with
                    // the extra matrix applied after the world transform; the translation terms
                    // also add the extra matrix's own tx and ty.
                    tempTransform[0] = (glMatrix[0] * worldTransform[0]) + (glMatrix[1] * worldTransform[3]);
                    tempTransform[1] = (glMatrix[0] * worldTransform[1]) + (glMatrix[1] * worldTransform[4]);
                    tempTransform[2] = (glMatrix[0] * worldTransform[2]) + (glMatrix[1] * worldTransform[5]) + glMatrix[2];
                    tempTransform[3] = (glMatrix[3] * worldTransform[0]) + (glMatrix[4] * worldTransform[3]);
                    tempTransform[4] = (glMatrix[3] * worldTransform[1]) + (glMatrix[4] * worldTransform[4]);
                    tempTransform[5] = (glMatrix[3] * worldTransform[2]) + (glMatrix[4] * worldTransform[5]) + glMatrix[5];
                    transform = tempTransform;
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
            } else {
                transform = worldTransform;
            }
            // The 3x3 row-major matrix is spread into a 4x4 and transposed to OpenGL's
            // column-major layout before the projection multiply, so doRender receives a single
            // matrix ready for a shader uniform.
            MatrixUtil.INSTANCE.copyMatrix3To4(transform, this.transform4);
            Matrix.transposeM(this.transpose, 0, this.transform4, 0);
            Matrix.multiplyMM(this.transform4, 0, projection, 0, this.transpose, 0);
            doRender(this.transform4);
            // Scissor is switched off again after drawing so the clip does not carry over into
            // later draws.
            if (isClipped) {
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    protected final void setGlInitialized(boolean isGlInitialized) {
        this.isGlInitialized = isGlInitialized;
    }

    public final void setRenderer(GlRenderer glRenderer) {
        this.renderer = glRenderer;
    }
}
