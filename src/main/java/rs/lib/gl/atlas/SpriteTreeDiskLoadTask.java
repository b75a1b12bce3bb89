/*
 * Loads a sprite atlas from a base path as two child tasks of one composite task: the texture from
 * path + ".png" and a flatbuffer dob tree from path + ".bin". When both children have finished,
 * doFinish joins them into a SpriteTree in the inherited spriteTree field. RenderTask.doDispose
 * later disposes that tree.
 */
package rs.lib.gl.atlas;

import app.gl.GlRenderer;
import app.gl.Texture;
import app.gl.TextureBase;
import app.gl.TextureLoadTask;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;
import rs.lib.mp.task.TaskEvent;

public final class SpriteTreeDiskLoadTask extends RenderTask {
    private final String path;
    private final boolean mipmaps;
    private FbObjectLoadTask<FbDob> dobTreeTask;
    private FbDob dobTree;
    private TextureBase textureLoadTask;

    public SpriteTreeDiskLoadTask(GlRenderer renderer, String path, boolean mipmaps) {
        super(renderer);
        this.path = path;
        this.mipmaps = mipmaps;
        ((SpriteTreeDiskLoadTask) this).setName(new StringBuilder().append("SpriteTreeDiskLoadTask(), path=").append(path).toString());
    }

    /**
     * Bit 4 of mask forces mipmaps to true. The two-argument constructor passes 4, so it always
     * loads with mipmaps.
     */
    public SpriteTreeDiskLoadTask(GlRenderer renderer, String path, boolean mipmaps, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(renderer, path, (mask & 4) != 0 ? true : mipmaps);
    }

    public SpriteTreeDiskLoadTask(GlRenderer renderer, String path) {
        this(renderer, path, false, 4, null);
    }

    protected void doInit() {
        // If the renderer is already disposed, the task cancels itself and starts no loads.
        if (this.renderer.isDisposed()) {
            cancel();
            return;
        }
        String atlasUrl = new StringBuilder().append(this.path).append(".png").toString();
        String treeUrl = new StringBuilder().append(this.path).append(".bin").toString();
        TextureLoadTask textureLoadTask = new TextureLoadTask(this.renderer, atlasUrl, this.mipmaps, 0, 8, (DefaultConstructorMarker) null);
        add(textureLoadTask);
        this.textureLoadTask = textureLoadTask;
        // The mipmaps flag is also passed on to the tree loader. DobTreeFactory turns the loaded
        // bytes into an FbDob.
        FbObjectLoadTask<FbDob> fbObjectLoadTask = new FbObjectLoadTask(treeUrl, this.mipmaps, (FbObjectLoadTask.FbObjectFactory) DobTreeFactory.INSTANCE);
        add(fbObjectLoadTask);
        this.dobTreeTask = fbObjectLoadTask;
    }

    public void doFinish(TaskEvent e) {
        FbObjectLoadTask<FbDob> fbObjectLoadTask;
        TextureBase textureLoadTask;
        super.doFinish(e);
        // Nothing is built unless the task was started.
        if (!isStarted()) {
            return;
        }
        // On failure only the texture is released, since no SpriteTree exists yet to own it.
        if (!isSuccess()) {
            textureLoadTask = this.textureLoadTask;
            textureLoadTask.texture.dispose();
            return;
        }
        fbObjectLoadTask = this.dobTreeTask;
        this.dobTree = fbObjectLoadTask.getResult();
        if (this.dobTree == null) {
            String message = "dob tree missing";
            // A successful finish with no parsed tree is treated as an illegal state, and the
            // texture is neither used nor disposed.
            throw new IllegalStateException(message);
        } else {
            textureLoadTask = this.textureLoadTask;
            Texture texture = textureLoadTask.texture;
            texture.setFiltering(2);
            FbDob tree = this.dobTree;
            // From here the SpriteTree owns the texture and tree, and is disposed with this task.
            this.spriteTree = new SpriteTree(texture, tree);

        }
    }

    public String toString() {
        return super.toString() + ", path=" + this.path;
    }
}
