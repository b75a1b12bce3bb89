/*
 * Tracks every texture a GL renderer uses and moves each one through upload, binding and deletion.
 * Registering adds a texture to both the registered list and the pending list. The first time a
 * pending texture is bound, bindTexture creates its GL name, uploads its pixels and drops it from
 * pending. Release and unregister queue GL names in deleteQueue, which deleteQueuedTextures frees
 * in one pass. invalidateTextures forgets all GL names, marks every texture pending again and
 * starts a composite task of their load tasks, while a rough megabyte total is kept alongside
 * these steps.
 */
package app.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Vector;

import app.core.DebugLog;
import app.bitmap.BitmapManager;
import app.bitmap.PixelBuffer;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import app.event.Signal;
import rs.lib.mp.task.CompositeTask;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class TextureManager {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    /**
     * Shared by all managers; counts deleteQueuedTextures calls while tracing, so the
     * BitmapManager description is logged once every 200 calls.
     */
    private static int logCounter;
    /**
     * GL texture names awaiting glDeleteTextures; filled by releaseTexture and unregisterTexture,
     * emptied by deleteQueuedTextures, and dropped without deletion by clear and
     * invalidateTextures.
     */
    private Vector<Integer> deleteQueue;
    /**
     * Set after the first glTexSubImage2D error is recorded, so each manager reports at most one
     * such error.
     */
    private boolean glErrorReported;
    /**
     * Textures that still need a GL upload; bindTexture removes a texture once it has a GL name,
     * while registerTexture, releaseTexture and invalidateTextures add to it.
     */
    private ArrayList<Texture> pendingTextures;
    /**
     * Built by the last invalidateTextures call; null before that and after clear.
     */
    private CompositeTask reloadTask;
    private GlRenderer renderer;
    private ArrayList<Texture> textures;
    /**
     * Dispatched with null by invalidateTextures just before the reload task starts.
     */
    public final Signal<Object> textureLoader;
    /**
     * Estimate in whole megabytes at 4 bytes a pixel: raised when bindTexture uploads, lowered by
     * unregisterTexture and zeroed by invalidateTextures.
     */
    private double totalMemoryMb;

    public TextureManager(GlRenderer pixiRenderer) {
        this.renderer = pixiRenderer;
        this.textureLoader = new Signal<Object>(false, 1, (DefaultConstructorMarker)null);
        this.textures = new ArrayList<Texture>();
        this.pendingTextures = new ArrayList<Texture>();
        this.deleteQueue = new Vector<Integer>();
    }

    // Accessors used by the runnable posted in texSubImage2D()
    public static final boolean getGlErrorReported$p(TextureManager manager) {
        return manager.glErrorReported;
    }

    public static final void setGlErrorReported$p(TextureManager manager, boolean reported) {
        manager.glErrorReported = reported;
    }

    /**
     * Uploads the texture on first use and binds it to the given unit. It returns false only when
     * a non-bitmap texture has no pixel buffer, which leaves that texture unbound and still
     * pending.
     */
    public final boolean bindTexture(Texture texture, int filtering, int texUnit) {
        // When called off the renderer thread this only logs a stack trace and carries on.
        if (!renderer.getThreadController().isCurrentThread()) {
            StringBuilder message = new StringBuilder();
            message.append("TextureManager.bindTexture() is not expected to be called in main thread=");
            Thread currentThread = Thread.currentThread();
            message.append(currentThread);
            DebugLog.logStackTrace(message.toString());
        }

        // -1 marks a texture with no GL name yet, as after registration, release or invalidation.
        if (texture.getGlTextureName() == -1) {
            int width = texture.getWidth();
            int height = texture.getHeight();
            int[] names;
            // A BitmapTexture gets a framebuffer name plus an RGBA texture whose storage is
            // allocated with null data, so it starts with undefined contents instead of uploaded
            // pixels.
            if (texture instanceof BitmapTexture) {
                names = new int[1];
                ((BitmapTexture)texture).textureId = this.createFramebuffer();
                GLES20.glGenTextures(1, names, 0);
                texture.setGlTextureName(names[0]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.getWidth(), texture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
                PixelBuffer pixelBuffer = texture.getPixelBuffer();
                if (pixelBuffer == null) {
                    return false;
                }

                if (DebugLog.verbose) {
                    StringBuilder log = new StringBuilder();
                    log.append("bindBaseTexture(), path=");
                    log.append(texture.getPath());
                    log.append(", texture.repeatMode=");
                    log.append(texture.getRepeatMode());
                    log.append(", filtering=");
                    log.append(filtering);
                    log.append(", name=");
                    log.append(renderer.name);
                    DebugLog.logDebug(log.toString());
                }

                names = new int[]{0};
                GLES20.glGenTextures(1, names, 0);
                texture.setGlTextureName(names[0]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());
                if (Flags.enabled) {
                    StringBuilder log = new StringBuilder();
                    log.append("glBindTexture(), texture width=");
                    log.append(texture.getWidth());
                    log.append(", height=");
                    log.append(texture.getHeight());
                    DebugLog.checkGlError(log.toString());
                }

                // -1 means no extra rows, so the pixel buffer is uploaded at the texture's own
                // width and height.
                if (texture.getExtraHeight() == -1) {
                    int pixelFormat = texture.getPixelFormat();
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, pixelBuffer.getBuffer());
                } else {
                    int extraHeight = texture.getExtraHeight();
                    int originalHeight = texture.getOriginalHeight();
                    if (originalHeight != pixelBuffer.getHeight()) {
                        DebugLog.logSevere("height != originalHeight");
                    }

                    // The texture must be at least as tall as the pixels it receives. A smaller
                    // extraHeight is reported and raised to originalHeight, so the sub-image
                    // upload stays inside the allocated rows.
                    if (extraHeight < originalHeight) {
                        Crashlytics.Companion companion = Crashlytics.Companion;
                        companion.setInt("height", height);
                        companion.setInt("extraHeight", extraHeight);
                        companion.recordException(new IllegalStateException("extraHeight < height"));
                        extraHeight = originalHeight;
                    }

                    // Allocate the full texture, then upload the original pixels into its top part
                    int pixelFormat = texture.getPixelFormat();
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, extraHeight, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, originalHeight, pixelFormat, GLES20.GL_UNSIGNED_BYTE, pixelBuffer.getBuffer());
                }

                if (Flags.enabled) {
                    StringBuilder log = new StringBuilder();
                    log.append("glTexImage2D(), texture width=");
                    log.append(texture.getWidth());
                    log.append(", height=");
                    log.append(texture.getHeight());
                    DebugLog.checkGlError(log.toString());
                }

                // A fresh upload has no mipmaps, so any earlier mipmap state is cleared.
                texture.setMipMapGenerated(false);
                // Memory policy 2 always frees the CPU-side pixel buffer after upload; policy 0
                // frees it only when renderer.ok is false; other values keep it.
                switch(texture.getMemoryPolicy()) {
                    case 0:
                        if (!renderer.ok) {
                            texture.releasePixelBuffer();
                        }
                        break;
                    case 2:
                        texture.releasePixelBuffer();
                        break;
                    default:
                        break;
                }
            }

            // Reached from both branches, so bitmap textures also leave the pending list once they
            // have a name.
            int pendingIndex = this.pendingTextures.indexOf(texture);
            if (pendingIndex != -1) {
                this.pendingTextures.remove(pendingIndex);
            }

            texture.setCurrentRepeatMode(texture.getRepeatMode());
            // Integer division truncates: 512x512 gives 1048576 bytes, which adds 1 MB, while
            // 256x256 gives 262144 bytes and adds 0.
            int sizeMb = width * height * 4 / 1024 / 1024;
            double megabytes = (double)sizeMb;
            double total = this.totalMemoryMb;
            this.totalMemoryMb = total + megabytes;
        }

        // texUnit is an offset from unit 0.
        GLES20.glActiveTexture(texUnit + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());
        // Recorded on every bind, not only the first, so the texture holds the caller's latest
        // filtering.
        texture.setCurrentFiltering(filtering);
        return true;
    }

    /**
     * Returns one new framebuffer name from GL, so it needs a current GL context.
     */
    public final int createFramebuffer() {
        int[] names = new int[1];
        GLES20.glGenFramebuffers(1, names, 0);
        return names[0];
    }

    /**
     * The factory methods pass this manager and their arguments unchanged to the matching Texture
     * constructor.
     */
    public final Texture createBaseTexture() {
        return new Texture(this);
    }

    public final Texture createTextureFromContext(Context context, int method, int mode) {
        return new Texture(this, context, method, mode);
    }

    public final Texture createTextureFromPath(String path, boolean option, int mode) {
        return new Texture(this, path, option, mode);
    }

    public final boolean isRegistered(Texture texture) {
        return textures.contains(texture);
    }

    public final void deleteFramebuffer(int framebuffer) {
        int[] names = new int[]{framebuffer};
        GLES20.glDeleteFramebuffers(1, names, 0);
    }

    /**
     * Resets the bookkeeping without any GL calls: queued names are dropped undeleted, and
     * totalMemoryMb is left as is.
     */
    public final void clear() {
        deleteQueue.clear();
        textures.clear();
        pendingTextures.clear();
        reloadTask = null;
    }

    public final double getTotalMemoryMb() {
        return this.totalMemoryMb;
    }

    public final GlRenderer getRenderer() {
        return renderer;
    }

    public final CompositeTask getReloadTask() {
        return reloadTask;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller affect registration
     * state.
     */
    public final ArrayList<Texture> getTextures() {
        return textures;
    }

    public final ArrayList<Texture> getPendingTextures() {
        return pendingTextures;
    }

    /**
     * Marks every registered texture as needing a new upload and rebuilds the reload task from
     * their load-task factories.
     */
    public final void invalidateTextures() {
        if (DebugLog.verbose) {
            StringBuilder log = new StringBuilder();
            log.append("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=");
            log.append(textures.size());
            log.append(", name=");
            log.append(renderer.name);
            DebugLog.logDebug(log.toString());
        }

        this.totalMemoryMb = 0.0;
        CompositeTask compositeTask = new CompositeTask();
        compositeTask.setName("TextureManager.ReloadTask");
        this.reloadTask = compositeTask;
        this.pendingTextures.clear();
        int size = this.textures.size();

        for(int i = 0; i < size; ++i) {
            Texture texture = this.textures.get(i);
            // Old GL names are discarded, not deleted; the delete queue is also cleared below, so
            // no name from before this call reaches glDeleteTextures.
            texture.setGlTextureName(-1);
            this.pendingTextures.add(texture);
            TextureBase.Factory loadTaskBuilder = texture.getLoadTaskBuilder();
            // A texture without a factory stays pending but adds no task to the reload.
            if (loadTaskBuilder != null) {
                compositeTask.add(loadTaskBuilder.create(), true);
            }
        }

        this.deleteQueue.clear();
        textureLoader.dispatch(null);
        compositeTask.start();
    }

    /**
     * Once the renderer is disposed this records an exception and skips the texture. Otherwise it
     * prepares the renderer's thread controller and adds the texture to both lists, throwing if it
     * is already registered.
     */
    public final void registerTexture(Texture texture) {
        if (this.renderer.isDisposed()) {
            Crashlytics.Companion.recordException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
        } else {
            this.renderer.getThreadController().prepare();
            if (DebugLog.verbose) {
                StringBuilder log = new StringBuilder();
                log.append("registerTexture(), name=");
                String name = texture.getPath();
                if (name == null) {
                    name = texture.getName();
                }

                log.append(name);
                log.append(", renderer.name=");
                log.append(this.renderer.name);
                DebugLog.logDebug(log.toString());
            }

            if (this.textures.contains(texture)) {
                throw new RuntimeException("Texture is already registered");
            } else {
                this.textures.add(texture);
                this.pendingTextures.add(texture);
            }
        }
    }

    /**
     * Frees GL resources but keeps the texture registered. The framebuffer is deleted at once, the
     * texture name waits in deleteQueue, and the texture returns to pending so the next
     * bindTexture uploads it again.
     */
    public final void releaseTexture(Texture texture) {
        if (texture instanceof BitmapTexture) {
            BitmapTexture bitmapTexture = (BitmapTexture)texture;
            int textureId = bitmapTexture.textureId;
            if (textureId != -1) {
                this.deleteFramebuffer(textureId);
                bitmapTexture.textureId = -1;
            }
        }
        int glTextureName = texture.getGlTextureName();
        if (glTextureName != -1) {
            deleteQueue.add(glTextureName);
            texture.setGlTextureName(-1);
        }

        // This guard keeps pendingTextures free of duplicates.
        if (!pendingTextures.contains(texture)) {
            pendingTextures.add(texture);
        }
    }

    /**
     * Throws for an unregistered texture. Otherwise it defers the copy of the bitmap into the
     * texture at (x, y) to a runnable added to renderer.beforeDrawCalls.
     */
    public final void texSubImage2D(final Texture texture, final int x, final int y, final Bitmap bitmap) {
        if (!textures.contains(texture)) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("TextureManager.texSubImage2D(), texture is missing in textures, path=");
            messageBuilder.append(texture.getPath());
            String message = messageBuilder.toString();
            throw new IllegalStateException(message.toString());
        } else {
            renderer.beforeDrawCalls.add(new Runnable() {
                @Override
                public final void run() {
                    // Binding on unit 0 first also uploads the texture if it has no GL name; when
                    // binding fails, the copy is dropped.
                    if (!TextureManager.this.bindTexture(texture, texture.getFiltering(), 0)) {
                        return;
                    }
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
                    int error;
                    if (Flags.enabled) {
                        DebugLog.checkGlError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.getWidth() + ", baseTexture.height=" + texture.getHeight());
                        error = GLES20.glGetError();
                        // Only a nonzero GL error counts; the first one for each manager is
                        // recorded and later ones are ignored.
                        if (error != 0) {
                            if (!TextureManager.getGlErrorReported$p(TextureManager.this)) {
                                Crashlytics.Companion.recordException(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
                                TextureManager.setGlErrorReported$p(TextureManager.this, true);
                            }

                        }
                    }

                }
            });
        }
    }

    /**
     * Queues the GL name for deletion when the texture has one and subtracts its estimated size,
     * then removes the texture from both lists; the texture's own glTextureName value is not reset
     * here.
     */
    public final void unregisterTexture(Texture texture) {
        this.renderer.getThreadController().prepare();
        int glTextureName = texture.getGlTextureName();
        int sizeMb;
        double total;
        double megabytes;
        if (glTextureName != -1) {
            this.deleteQueue.add(glTextureName);
            // Uses the same truncating formula as bindTexture, so the subtraction matches what was
            // added while the dimensions are unchanged.
            sizeMb = texture.getWidth() * texture.getHeight() * 4 / 1024 / 1024;
            megabytes = (double)sizeMb;
            total = this.totalMemoryMb;
            this.totalMemoryMb = total - megabytes;
            if (DebugLog.verbose) {
                StringBuilder log = new StringBuilder();
                log.append("Unregister texture, ");
                log.append(texture.getWidth());
                log.append("x");
                log.append(texture.getHeight());
                log.append(", mb=");
                log.append(megabytes);
                log.append(", name=");
                String path = texture.getPath();
                if (path == null) {
                    path = texture.getName();
                }

                log.append(path);
                log.append(", renderer.name=");
                log.append(this.renderer.name);
                DebugLog.logDebug(log.toString());
            }
        } else if (DebugLog.verbose) {
            StringBuilder log = new StringBuilder();
            log.append("Unregister texture, texture was not bind, path=");
            log.append(texture.getPath());
            log.append(", skipped, name=");
            log.append(this.renderer.name);
            DebugLog.logDebug(log.toString());
        }

        this.textures.remove(texture);
        if (this.pendingTextures.contains(texture)) {
            this.pendingTextures.remove(texture);
        }

    }

    /**
     * Deletes each queued name with its own glDeleteTextures call and then empties the queue, so
     * it must run with the GL context current.
     */
    public final void deleteQueuedTextures() {
        if (Flags.enabled && DebugLog.tracing && BitmapManager.getInstance() != null) {
            // Logs on calls 0, 200, 400 and so on; the counter advances only while the flag checks
            // above pass.
            if (logCounter % 200 == 0) {
                DebugLog.logDebug(StringsKt.trimIndent("\n    BitmapManager...\n    " + BitmapManager.getInstance().describe() + "\n    "));
            }

            ++logCounter;
        }

        if (!deleteQueue.isEmpty()) {
            int deleteCount = deleteQueue.size();

            for(int i = 0; i < deleteCount; ++i) {
                Integer glTextureName = deleteQueue.get(i);
                int[] names = new int[1];
                names[0] = glTextureName;
                GLES20.glDeleteTextures(1, names, 0);
            }

            deleteQueue.clear();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
