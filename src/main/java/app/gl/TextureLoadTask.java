/*
 * Loads a texture's pixels as a task with a start and a finish. doStart either finishes at once,
 * fails when the texture has neither a path nor a resource, or starts a BitmapRequestTask whose
 * finish callback passes its pixel buffer to the texture. The pending request is held in one field
 * that both the finish handler and doCancel clear, so a finish that arrives after a cancel does
 * nothing. Builder makes a new task for a fixed texture.
 */
package app.gl;

import android.content.Context;

import app.bitmap.BitmapRequestTask;
import app.bitmap.PixelBuffer;
import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.mp.RsError;
import rs.lib.mp.task.TaskEvent;

/**
 * Fills a texture with the pixels of a file, asset or resource, through BitmapManager's shared
 * cache. A texture whose pixels are already cached finishes at once.
 */
public final class TextureLoadTask extends TextureBase {
    private BitmapRequestTask request;

    /**
     * Reloads the pixels of an existing texture, for example after the GL context was lost.
     */
    public TextureLoadTask(Texture texture) {
        super(texture);
        setName("TextureLoadTask, path=" + texture.getPath());
    }

    public TextureLoadTask(GlRenderer renderer, String path, boolean isAssetsPath, int extraHeight) {
        this(renderer.loadTextureFile(path, isAssetsPath, extraHeight));
    }

    public TextureLoadTask(GlRenderer renderer, Context context, int resourceId, int extraHeight) {
        this(renderer.loadTextureResource(context, resourceId, extraHeight));
        // Replaces the name that the texture constructor set from the path, because a resource
        // texture is named by its id.
        setName("TextureLoadTask, resourceId=" + resourceId);
    }

    // Default-argument bridge: bit 8 of the mask means extraHeight was omitted
    public TextureLoadTask(GlRenderer renderer, String path, boolean isAssetsPath, int extraHeight, int mask, DefaultConstructorMarker marker) {
        // Only bit value 8 is tested: a mask of 8 passes -1 as extraHeight, and a mask of 0 keeps
        // the given value.
        this(renderer, path, isAssetsPath, (mask & 8) != 0 ? -1 : extraHeight);
    }

    @Override
    protected void doStart() {
        if (texture.getPixelBuffer() != null) {
            done();
            return;
        }
        // A path takes precedence over a resource, and a resource id of -1 counts as no resource.
        BitmapRequestTask request;
        if (texture.getPath() != null) {
            request = new BitmapRequestTask(texture.getPath(), texture.isAssetsPath(), "TextureLoadTask");
        } else if (texture.getContext() != null && texture.getResourceId() != -1) {
            request = new BitmapRequestTask(texture.getContext(), texture.getResourceId(), "TextureLoadTask");
        } else {
            errorFinish(new RsError("error", "Texture has no pixel source, name=" + texture.getName()));
            return;
        }
        // Stored before start() so that doCancel can reach the request while it runs.
        this.request = request;
        request.onFinishCallback = new FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                onRequestFinish();
            }
        };
        request.start();
    }

    private void onRequestFinish() {
        BitmapRequestTask request = this.request;
        // Clearing the field here makes this handler run its steps at most once per request.
        this.request = null;
        // A null field means doCancel already took the request, so the cancelled load is not
        // finished here.
        if (request == null || isCancelled()) {
            return;
        }
        RsError error = request.getError();
        if (error != null) {
            errorFinish(error);
            return;
        }
        PixelBuffer buffer = request.getPixelBuffer();
        // A texture disposed during the load takes no pixels; the request releases them, and the
        // task still finishes normally.
        if (texture.isDisposed()) {
            request.releaseResources();
        } else if (buffer != null) {
            texture.setPixelBuffer(buffer);
        }
        done();
    }

    @Override
    protected void doCancel() {
        BitmapRequestTask request = this.request;
        if (request != null) {
            // Cleared before cancel() so that a finish callback fired by the cancel returns early
            // in onRequestFinish.
            this.request = null;
            request.cancel();
        }
    }

    /**
     * Each create() call returns a new TextureLoadTask for the same texture.
     */
    public static final class Builder extends TextureBase.Factory {
        private final Texture texture;

        public Builder(Texture texture) {
            this.texture = texture;
        }

        @Override
        public TextureBase create() {
            return new TextureLoadTask(texture);
        }
    }
}
