package app.gl;

/**
 * A texture that is drawn into through its own framebuffer instead of being loaded from pixels.
 * TextureManager creates the framebuffer and empty storage on the first bind.
 */
public class BitmapTexture extends Texture {
    /**
     * The framebuffer name, -1 until the first bind.
     */
    public int textureId = -1;

    public BitmapTexture(TextureManager textureManager) {
        super(textureManager);
    }

    /**
     * A new size takes effect at the next bind, when the storage is created again.
     */
    public void setSize(int width, int height) {
        if (getWidth() == width && getHeight() == height) {
            return;
        }
        setWidth(width);
        setHeight(height);
        if (!isRegistered()) {
            getTextureManager().registerTexture(this);
            setRegistered(true);
        } else {
            getTextureManager().releaseTexture(this);
        }
    }

    @Override
    protected void doDispose() {
        if (textureId != -1) {
            getTextureManager().deleteFramebuffer(textureId);
            textureId = -1;
        }
    }
}
