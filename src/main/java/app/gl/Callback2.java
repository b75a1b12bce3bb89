package app.gl;

import android.opengl.GLES20;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.Stage;

/**
 * Renders a display object into a texture each frame, at scale times the stage size. The texture
 * can be read by shaders (renderTexture) or shown over the stage by the output sprite.
 */
public class Callback2 extends GlDisplayObject {
    public final BitmapTexture renderTexture;
    private final Rect2 frameRect = new Rect2(0f, 0f, 1f, 1f);
    private final TextureSprite outputSprite;
    private DisplayObject source;
    private float scale = 1f;
    private boolean enabled = true;
    private long clearColor;

    /**
     * Made on the GL thread of the stage it draws.
     */
    public Callback2() {
        renderTexture = new BitmapTexture(GlStage.getInstance().getRenderer().getTextureManager());
        outputSprite = new TextureSprite(new TextureFrame(renderTexture, frameRect));
    }

    public void setSource(DisplayObject source) {
        this.source = source;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 0xAARRGGBB, the colour the texture is cleared to before each frame.
     */
    public void setClearColor(long argb) {
        this.clearColor = argb;
    }

    /**
     * A sprite that shows the texture over the stage.
     */
    public TextureSprite output() {
        return outputSprite;
    }

    @Override
    protected void doInit() {
    }

    @Override
    protected void doRender(float[] transform) {
        Stage stage = getStage();
        if (!enabled || source == null || stage == null || stage.getWidth() == 0) {
            return;
        }
        int width = Math.max(1, Math.round(stage.getWidth() * scale));
        int height = Math.max(1, Math.round(stage.getHeight() * scale));
        renderTexture.setSize(width, height);
        frameRect.setBounds(0f, 0f, width, height);
        // framebuffer rows run bottom up, so the sprite shows the texture upside down to right it
        outputSprite.setVertexPosition(0, 0f, stage.getHeight());
        outputSprite.setVertexPosition(1, stage.getWidth(), stage.getHeight());
        outputSprite.setVertexPosition(2, stage.getWidth(), 0f);
        outputSprite.setVertexPosition(3, 0f, 0f);

        GlRenderer renderer = getRenderer();
        renderer.uploadTexture(renderTexture, 1, 0);
        renderer.pushFrameBuffer(renderTexture.textureId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTexture.getGlTextureName(), 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor((clearColor >> 16 & 255) / 255f, (clearColor >> 8 & 255) / 255f, (clearColor & 255) / 255f, (clearColor >> 24 & 255) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        renderer.drawObject(source);
        renderer.popFrameBuffer();
        GLES20.glViewport(0, 0, renderer.getViewWidth(), renderer.getViewHeight());
    }

    /**
     * Frees the texture; the object draws nothing more.
     */
    public void release() {
        enabled = false;
        if (!renderTexture.isDisposed()) {
            renderTexture.dispose();
        }
    }

    @Override
    protected void doDispose() {
        release();
        super.doDispose();
    }
}
