/*
 * Holds one image for OpenGL drawing: its pixel source, its reported size and the GL texture state
 * last applied to it. Pixels come from a file path, an Android resource, a Bitmap or a
 * PixelBuffer; the path and resource constructors reuse a buffer BitmapManager already holds and
 * install a TextureLoadTask.Builder for loading later. Installing a buffer records the size,
 * registers the texture with its TextureManager once and dispatches onReload. releasePixelBuffer,
 * also run by dispose, hands the buffer back to whichever source it came from. The filtering and
 * repeat setters issue GL calls only when the value actually changes.
 */
package app.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import rs.lib.gl.TextureUtil;
import rs.lib.mp.x.Event;

import app.core.DebugLog;
import app.bitmap.BitmapManager;
import app.bitmap.IntBufferPixelBuffer;
import app.bitmap.PixelBuffer;
import app.event.Signal;

public class Texture {
    public static final Companion Companion = new Companion();
    public static final int MEMORY_POLICY_DEFAULT = 0;
    public static final int MEMORY_POLICY_FREE = 2;
    public static final int MEMORY_POLICY_KEEP = 1;

    private int anisotropyLevel;
    private Context context;
    /**
     * Filtering mode last applied to GL; -1 means nothing has been applied, so the next real mode
     * always issues GL calls.
     */
    private int currentFiltering;
    /**
     * Starts true, matching GL's default wrap mode of repeat, so only a switch to clamping issues
     * GL calls the first time.
     */
    private boolean currentRepeatMode;
    private int dpiId;
    /**
     * Height to report when it exceeds the buffer's own height; -1 means no override.
     */
    private int extraHeight;
    private int filtering;
    /**
     * GL texture name; -1 until one is assigned through setGlTextureName.
     */
    private int glTextureName;
    private float hackScale;
    private int height;
    private boolean isAssetsPath;
    private boolean isDisposed;
    private boolean isRegistered;
    /**
     * Builds the task that loads pixels for path and resource textures; it is cleared on dispose.
     */
    private TextureBase.Factory loadTaskBuilder;
    private int memoryPolicy;
    private boolean mipMapGenerated;
    private String name;
    /**
     * Real buffer height, recorded only when extraHeight enlarges the reported height.
     */
    private int originalHeight;
    /**
     * path, context and resourceId record where the pixel buffer came from and decide how
     * releasePixelBuffer gives it back.
     */
    private String path;
    private PixelBuffer pixelBuffer;
    private int pixelFormat;
    private boolean repeatMode;
    private int resourceId;
    private int sampleSize;
    private final TextureManager textureManager;
    private int width;
    private Signal<Event> onReload;

    public Texture(TextureManager textureManager) {
        this.textureManager = textureManager;
        this.onReload = new Signal<Event>();
        this.glTextureName = -1;
        this.dpiId = -1;
        this.hackScale = 1.0f;
        this.sampleSize = 1;
        this.originalHeight = -1;
        this.extraHeight = -1;
        this.resourceId = -1;
        this.width = -1;
        this.height = -1;
        this.anisotropyLevel = 1;
        this.pixelFormat = GLES20.GL_RGBA;
        this.currentFiltering = -1;
        this.currentRepeatMode = true;
    }

    public final void dispose() {
        // A second dispose only logs and returns, so the texture is never unregistered or released
        // twice.
        if (this.isDisposed) {
            DebugLog.logSevere("texture is already disposed, skipped, path=" + this.path);
            return;
        }
        // The subclass hook runs before the buffer is released and the texture unregistered, so it
        // still sees the full state.
        doDispose();
        isDisposed = true;
        releasePixelBuffer();
        textureManager.unregisterTexture(this);
        setLoadTaskBuilder(null);
    }

    protected void doDispose() {
        // no op
    }

    public final int getAnisotropyLevel() {
        return this.anisotropyLevel;
    }

    public final Context getContext() {
        return this.context;
    }

    public final int getCurrentFiltering() {
        return this.currentFiltering;
    }

    public final boolean getCurrentRepeatMode() {
        return this.currentRepeatMode;
    }

    public final int getDpiId() {
        return this.dpiId;
    }

    public final int getExtraHeight() {
        return this.extraHeight;
    }

    public final int getFiltering() {
        return this.filtering;
    }

    public final int getGlTextureName() {
        return this.glTextureName;
    }

    public final float getHackScale() {
        return this.hackScale;
    }

    public final int getHeight() {
        return this.height;
    }

    public final TextureBase.Factory getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    public final int getMemoryPolicy() {
        return this.memoryPolicy;
    }

    public final boolean getMipMapGenerated() {
        return this.mipMapGenerated;
    }

    public final String getName() {
        return this.name;
    }

    public final Signal<Event> getOnReload() {
        return this.onReload;
    }

    public final int getOriginalHeight() {
        return this.originalHeight;
    }

    public final String getPath() {
        return this.path;
    }

    public final PixelBuffer getPixelBuffer() {
        return this.pixelBuffer;
    }

    public final int getPixelFormat() {
        return this.pixelFormat;
    }

    public final boolean getRepeatMode() {
        return this.repeatMode;
    }

    public final int getResourceId() {
        return this.resourceId;
    }

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void invalidateMipMapsGenerated() {
        setMipMapGenerated(false);
    }

    public final boolean isAssetsPath() {
        return this.isAssetsPath;
    }

    public final boolean isDisposed() {
        return this.isDisposed;
    }

    protected final boolean isRegistered() {
        return this.isRegistered;
    }

    public final void releasePixelBuffer() {
        PixelBuffer pixelBuffer = this.pixelBuffer;
        // With no path, context or resource id, the buffer belongs to this texture and is released
        // under its name; otherwise only the reference is dropped and BitmapManager is told to
        // release the path or resource.
        if (this.path == null && this.context == null && this.resourceId == -1 && pixelBuffer != null) {
            pixelBuffer.release(this.name);
            setPixelBuffer(null);
            return;
        }
        if (pixelBuffer != null) {
            setPixelBuffer(null);
            if (this.path != null) {
                // Paired with the requestPath call made by the path constructor when it reused a
                // buffer BitmapManager already held.
                BitmapManager.getInstance().releasePath(this.path, this.isAssetsPath);
            } else {
                // Reached with no path and only one of context and resource id set, a state no
                // constructor produces, so it throws.
                if (this.context == null || this.resourceId == -1) {
                    throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myResourceId=" + this.resourceId);
                }
                BitmapManager.getInstance().releaseResource(this.context, this.resourceId);
            }
        }
    }

    public final void selectBitmap(Bitmap bitmap) {
        // Converts before releasing the old buffer, then clears the source fields so a later
        // release goes through the new buffer's own release.
        IntBufferPixelBuffer buffer = TextureUtil.bitmapToPixelBuffer(bitmap, this.name);
        releasePixelBuffer();
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(buffer);
    }

    public final void setAnisotropyLevel(int anisotropyLevel) {
        this.anisotropyLevel = anisotropyLevel;
    }

    public final void setCurrentFiltering(int currentFiltering) {
        // Only 0 (nearest), 1 (linear) and 2 (trilinear with mipmaps) issue GL calls; any other
        // value, such as -1, is stored and nothing more. The calls act on whatever texture is
        // bound to GL_TEXTURE_2D, so the caller must bind this one first.
        if (this.currentFiltering == currentFiltering) {
            return;
        }
        this.currentFiltering = currentFiltering;
        if (currentFiltering != 0) {
            if (currentFiltering != 1) {
                if (currentFiltering == 2) {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    // Mipmaps are generated at most once until invalidated.
                    // setMipMapGenerated(true) resets currentFiltering to -1, so after a first
                    // call with 2 the stored mode ends at -1 and the next call with 2 applies the
                    // parameters again without regenerating.
                    if (!this.mipMapGenerated) {
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                        setMipMapGenerated(true);
                    }
                    if (this.anisotropyLevel > 1) {
                        // Anisotropy is capped at the renderer's maximum: level 16 with a maximum
                        // of 8 sets 8, and level 1 skips the call.
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(this.textureManager.getRenderer().getMaxAnisotropy(), this.anisotropyLevel));
                    }
                }
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }
    }

    public final void setCurrentRepeatMode(boolean currentRepeatMode) {
        if (this.currentRepeatMode == currentRepeatMode) {
            return;
        }
        this.currentRepeatMode = currentRepeatMode;
        // Binds this texture itself, unlike setCurrentFiltering, so the wrap parameters always
        // land on it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.glTextureName);
        if (currentRepeatMode) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            return;
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public final void setDpiId(int dpiId) {
        this.dpiId = dpiId;
    }

    public final void setExtraHeight(int extraHeight) {
        this.extraHeight = extraHeight;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final void setGlTextureName(int glTextureName) {
        this.glTextureName = glTextureName;
    }

    public final void setHackScale(float hackScale) {
        this.hackScale = hackScale;
    }

    protected final void setHeight(int height) {
        this.height = height;
    }

    public final void setLoadTaskBuilder(TextureBase.Factory factory) {
        this.loadTaskBuilder = factory;
    }

    public final void setMemoryPolicy(int memoryPolicy) {
        this.memoryPolicy = memoryPolicy;
    }

    public final void setMipMapGenerated(boolean mipMapGenerated) {
        // Any change resets currentFiltering to -1, so the next setCurrentFiltering call
        // re-applies filter parameters; after an invalidation, a call with 2 also regenerates the
        // mipmaps.
        if (this.mipMapGenerated == mipMapGenerated) {
            return;
        }
        this.mipMapGenerated = mipMapGenerated;
        setCurrentFiltering(-1);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setOnReload(Signal<Event> signal) {
        this.onReload = signal;
    }

    public final void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public final void setPixelBuffer(PixelBuffer pixelBuffer) {
        this.pixelBuffer = pixelBuffer;
        // A null buffer only clears the field; width, height and registration stay as they were.
        if (pixelBuffer == null) {
            return;
        }
        this.width = pixelBuffer.getWidth();
        int height = pixelBuffer.getHeight();
        this.height = height;
        int extraHeight = this.extraHeight;
        // A 256-pixel-high buffer with extraHeight 300 reports height 300 and originalHeight 256;
        // with extraHeight -1 or any value up to 256, height stays 256.
        if (extraHeight > height) {
            this.originalHeight = height;
            this.height = extraHeight;
        }
        // Registers only on the first installed buffer; dispose unregisters.
        if (!this.isRegistered) {
            this.textureManager.registerTexture(this);
            this.isRegistered = true;
        }
        // Listeners are notified on every non-null buffer, including a replacement for an existing
        // one.
        this.onReload.dispatch(null);
    }

    public final void setPixelBufferAndResetPath(PixelBuffer pixelBuffer) {
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(pixelBuffer);
    }

    public final void setPixelFormat(int pixelFormat) {
        if (this.pixelFormat == pixelFormat) {
            return;
        }
        this.pixelFormat = pixelFormat;
    }

    protected final void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public final void setRepeatMode(boolean repeatMode) {
        // Records the requested mode and applies it through setCurrentRepeatMode, which skips GL
        // work when the applied mode already matches.
        if (this.repeatMode == repeatMode) {
            return;
        }
        this.repeatMode = repeatMode;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.glTextureName);
        setCurrentRepeatMode(repeatMode);
    }

    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    protected final void setWidth(int width) {
        this.width = width;
    }

    public final void setPixelBuffer(PixelBuffer source, String path, boolean isAssetsPath) {
        // The buffer is tied to this path, so a later release goes through
        // BitmapManager.releasePath with the given assets flag.
        if (path == null) {
            throw new IllegalStateException("path is null");
        }
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(source);
    }

    public static final class Companion {
        private Companion() {
            // no op
        }
    }

    public Texture(TextureManager manager, PixelBuffer source) {
        this(manager);
        // With no path, context or resource id, the buffer is treated as owned by this texture
        // when it is released.
        this.path = null;
        setPixelBuffer(source);
    }

    public Texture(TextureManager manager, String path, boolean isAssetsPath, int extraHeight) {
        this(manager);
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        this.extraHeight = extraHeight;
        // If BitmapManager already holds the path's buffer, it is requested and installed at once;
        // otherwise the buffer stays null until loaded through the builder.
        PixelBuffer pathBitmap = BitmapManager.getInstance().getPathBitmap(path, isAssetsPath);
        if (pathBitmap != null) {
            BitmapManager.getInstance().requestPath(path, isAssetsPath);
            setPixelBuffer(pathBitmap);
        }
        this.loadTaskBuilder = new TextureLoadTask.Builder(this);
    }

    public Texture(TextureManager manager, Context context, int resourceId, int extraHeight) {
        this(manager);
        this.context = context;
        this.resourceId = resourceId;
        this.extraHeight = extraHeight;
        // Same reuse-or-defer logic as the path constructor, keyed by context and resource id.
        PixelBuffer resourceBitmap = BitmapManager.getInstance().getResourceBitmap(context, resourceId);
        if (resourceBitmap != null) {
            BitmapManager.getInstance().requestResource(context, resourceId);
            setPixelBuffer(resourceBitmap);
        }
        this.loadTaskBuilder = new TextureLoadTask.Builder(this);
    }

    public Texture(TextureManager manager, Bitmap bitmap) {
        this(manager);
        selectBitmap(bitmap);
    }
}
