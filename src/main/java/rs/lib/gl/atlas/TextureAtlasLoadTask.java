/*
 * Loads a sprite atlas made of a texture and a FlatBuffers .bin frame table, either from a file
 * path or from a png and bin Android resource id pair. doInit builds mainTask with a texture
 * loader and a bin loader, attaches MainTaskFinishListener as its finish callback and adds it as a
 * child of this task. When mainTask ends, the listener posts GlAtlasLoadAction, which builds the
 * atlas through createAtlas and stores it with setAtlas. The public static accessors give those
 * helpers access to private state. requestAtlas reports the atlas, building it itself when this
 * task has not succeeded but both loads did.
 */
package rs.lib.gl.atlas;

import android.content.Context;
import android.text.TextUtils;

import com.google.flatbuffers.Table;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.gl.GlRenderer;
import app.gl.Texture;
import app.gl.TextureBase;
import app.gl.TextureLoadTask;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.gl.flatbuffers.FbCollection;
import rs.lib.gl.flatbuffers.FbMeta;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;
import rs.lib.mp.Density;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CommonUtils;

public final class TextureAtlasLoadTask extends CompositeTask {
    /**
     * Set in doInit only when extension is "png", and while it is null no texture loader is
     * created on the path route.
     */
    private String pngPath;

    private Context context;

    /**
     * Created in doInit on either route, and each accessor throws the Kotlin
     * uninitialized-property exception if it is read before that.
     */
    private FbObjectLoadTask<FbCollection> binLoadTask;

    /**
     * Texture loader whose texture becomes the atlas texture in buildAtlas.
     */
    private TextureBase baseTextureTask;

    /**
     * Stored by setAtlas from the renderer-thread action, or assigned in notifyReady.
     */
    private SpriteAtlas atlas;

    /**
     * Index into Density's density-name array, where -1 means no density directory is inserted
     * into the path.
     */
    public int dpiId;

    /**
     * Applied to the texture in buildAtlas and defaults to 1.
     */
    public float hackScale;

    /**
     * Passed to Texture.setFiltering in buildAtlas.
     */
    public int filtering;

    private String path;

    /**
     * Passed to both path-route loaders and not used on the resource route.
     */
    private boolean reloadable;

    /**
     * Passed to TextureLoadTask on both routes.
     */
    public int priority;

    /**
     * Only "png" gives a texture path, and any other value leaves pngPath null.
     */
    private String extension;

    public int mode;

    /**
     * Replaced on every doInit, and its finish callback drives the atlas build.
     */
    private CompositeTask mainTask;

    public static final Companion Companion = new Companion(null);

    private GlRenderer renderer;

    /**
     * -1 means unset.
     */
    private int binResourceId;

    /**
     * -1 means unset, and doInit takes the resource route only when path is null, a context is
     * present and this id is set.
     */
    private int pngResourceId;

    /**
     * One listener per task, assigned as mainTask's finish callback in doInit.
     */
    private final Task2.FinishCallback mainTaskListener = new MainTaskFinishListener(this);

    /**
     * These static bridges let GlAtlasLoadAction and MainTaskFinishListener reach this task's
     * private members.
     */
    public static final SpriteAtlas createAtlas(TextureAtlasLoadTask task, FbCollection fbTextureAtlas) {
        return task.buildAtlas(fbTextureAtlas);
    }

    public static final FbObjectLoadTask getBinLoadTask(TextureAtlasLoadTask task) {
        FbObjectLoadTask<FbCollection> binLoadTask = task.binLoadTask;
        if (binLoadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binLoadTask");
        }

        return binLoadTask;
    }

    public static final CompositeTask getMainTask(TextureAtlasLoadTask task) {
        CompositeTask mainTask = task.mainTask;
        if (mainTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainTask");
        }

        return mainTask;
    }

    public static final GlRenderer getRenderer(TextureAtlasLoadTask task) {
        GlRenderer renderer = task.renderer;
        if (renderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
        }

        return renderer;
    }

    public static final boolean isOwnerDisposed(TextureAtlasLoadTask task) {
        return task.isDisposed();
    }

    public static final void setAtlas(TextureAtlasLoadTask task, SpriteAtlas atlas) {
        task.atlas = atlas;
    }

    /**
     * Configures the loaded texture with this task's filtering, density index, scale and path as
     * its name, then maps every frame name to its rectangle. It throws if baseTextureTask was
     * never created or if its texture is still null.
     */
    private final SpriteAtlas buildAtlas(FbCollection fbTextureAtlas) {
        TextureBase textureTask = this.baseTextureTask;
        if (textureTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("baseTextureTask");
        }

        Texture glTexture = textureTask.texture;
        if (glTexture == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            glTexture.setFiltering(this.filtering);
            glTexture.setDpiId(this.dpiId);
            glTexture.setHackScale(this.hackScale);
            glTexture.setName(this.path);
            Map<String, Rect2> frames = new HashMap<>();
            this.populateFrames(fbTextureAtlas, frames);
            return new SpriteAtlas(glTexture, frames);
        }
    }

    /**
     * Each FbMeta item carries a frame in generic fields: key, value, prefix and suffix become
     * Rect2's four constructor ints in that order, and alias and tooltip hold the pivot x and y.
     * Each field is read through CommonUtils.parseIntOrZero.
     */
    private final void populateFrames(FbCollection fbTextureAtlas, Map<String, Rect2> frames) {
        int itemCount = fbTextureAtlas.itemLength();

        for (int index = 0; index < itemCount; ++index) {
            FbMeta item = fbTextureAtlas.item(index);
            String name = item.name();
            Rect2 rect = new Rect2(CommonUtils.parseIntOrZero(item.key()), CommonUtils.parseIntOrZero(item.value()), CommonUtils.parseIntOrZero(item.prefix()), CommonUtils.parseIntOrZero(item.suffix()));
            // TextUtils.isEmpty is true for both null and "", so either form counts as a missing
            // pivot coordinate.
            String pivotX = TextUtils.isEmpty(item.alias()) ? null : item.alias();
            boolean hasPivotY = !TextUtils.isEmpty(item.tooltip());
            String pivotY = null;
            if (hasPivotY) {
                pivotY = item.tooltip();
            }

            // the pivot is only applied when both of its coordinates are present
            if (pivotX != null && pivotY != null) {
                rect.setPivotX(CommonUtils.parseIntOrZero(pivotX));
                rect.setPivotY(CommonUtils.parseIntOrZero(pivotY));
            }

            Intrinsics.checkNotNullExpressionValue(name, "name");
            // A repeated name replaces the earlier frame in the HashMap, so the last item with
            // that name wins.
            frames.put(name, rect);
        }

    }

    /**
     * Reports the atlas to the callback synchronously. After success it passes the stored atlas.
     * If either load failed it passes null. If both loads succeeded but this task has not, it
     * builds the atlas here on the caller's thread, stores it, removes the bin loader from this
     * task and passes the new atlas.
     */
    private final void notifyReady(ReadyCallback callback) {
        if (this.isSuccess()) {
            SpriteAtlas readyAtlas = this.atlas;
            if (readyAtlas == null) {
                Intrinsics.throwUninitializedPropertyAccessException("atlas");
            }

            callback.onReady(readyAtlas);
        } else {
            Task2 binTask = this.binLoadTask;
            if (binTask == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binLoadTask");
            }

            if (!binTask.isSuccess()) {
                callback.onReady(null);
            } else {
                Task2 textureTask = this.baseTextureTask;
                if (textureTask == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("baseTextureTask");
                }

                if (!textureTask.isSuccess()) {
                    callback.onReady(null);
                } else {
                    FbObjectLoadTask<FbCollection> loadTask = this.binLoadTask;
                    if (loadTask == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binLoadTask");
                    }

                    Table table = loadTask.getResult();
                    Intrinsics.checkNotNullExpressionValue(table, "binLoadTask.fbObject");
                    this.atlas = this.buildAtlas((FbCollection) table);
                    Task2 loadedBinTask = this.binLoadTask;
                    if (loadedBinTask == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binLoadTask");
                    }

                    this.remove(loadedBinTask);
                    SpriteAtlas builtAtlas = this.atlas;
                    if (builtAtlas == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("atlas");
                    }

                    callback.onReady(builtAtlas);
                }
            }
        }

    }

    @Override
    protected void doDispose() {
        if (this.isSuccess()) {
            SpriteAtlas readyAtlas = this.atlas;
            if (readyAtlas == null) {
                Intrinsics.throwUninitializedPropertyAccessException("atlas");
            }

            readyAtlas.dispose();
        }

        TextureBase textureTask = this.baseTextureTask;
        if (textureTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("baseTextureTask");
        }

        if (!textureTask.isFinished()) {
            textureTask.cancel();
        }

        Texture loadedTexture = textureTask.texture;
        if (!this.isSuccess() && loadedTexture != null) {
            loadedTexture.dispose();
        }
        Task2 binTask = this.binLoadTask;
        if (binTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binLoadTask");
        }

        if (!binTask.isFinished()) {
            binTask.cancel();
        }

    }

    @Override
    protected void doFinish(TaskEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        super.doFinish(e);
        if (DebugLog.verbose) {
            DebugLog.logDebug("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.getName());
        }

    }

    @Override
    protected void doInit() {
        String parentDir = null;
        this.pngPath = null;
        String basePath = this.path;
        // Nothing to load: there is no path, and either no context or no png resource id.
        if (basePath == null && (this.context == null || this.pngResourceId == -1)) {
            return;
        }

        GlRenderer glRenderer = this.renderer;
        if (glRenderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
        }

        if (glRenderer.isDisposed()) {
            this.cancel();
            return;
        }

        (this.mainTask = new CompositeTask()).setName("TextureAtlasLoadTask.mainTask");
        // A density folder needs a path, so a resource-route task with dpiId set throws here.
        if (this.dpiId != -1) {
            if (basePath == null) {
                throw new IllegalStateException("Required value was null.");
            }

            // The search starts at the last index, so the whole string is scanned: "a/b/c" gives
            // parentDir "a/b" and basePath "c". A path without a slash keeps parentDir null and
            // only gets the density prefix.
            int slashIndex = StringsKt.lastIndexOf(basePath, "/", StringsKt.getLastIndex(basePath), false);
            if (slashIndex != -1) {
                parentDir = basePath.substring(0, slashIndex);
                Intrinsics.checkNotNullExpressionValue(parentDir, "(this as java.lang.Strin…ing(startIndex, endIndex)");
                slashIndex++;
                basePath = basePath.substring(slashIndex);
                Intrinsics.checkNotNullExpressionValue(basePath, "(this as java.lang.String).substring(startIndex)");
            }

            // the density directory goes right before the file name
            basePath = Density.instance.getDensityNames()[this.dpiId] + "/" + basePath;
            if (parentDir != null) {
                basePath = parentDir + "/" + basePath;
            }
        }

        Context context = this.context;
        if (basePath != null) {
            if (Intrinsics.areEqual("png", this.extension)) {
                this.pngPath = basePath + ".png";
            }

            String pngPath = this.pngPath;
            if (pngPath != null) {
                GlRenderer textureRenderer = this.renderer;
                if (textureRenderer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("renderer");
                }

                TextureLoadTask textureTask = new TextureLoadTask(textureRenderer, pngPath, this.reloadable, this.priority);
                this.baseTextureTask = textureTask;
                CompositeTask task = this.mainTask;
                if (task == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mainTask");
                }

                task.add(textureTask);
            }

            // The .bin file shares the base name and directory of the png.
            String binPath = basePath + ".bin";
            FbObjectLoadTask binTask = new FbObjectLoadTask(binPath, this.reloadable, BinTableFactory.INSTANCE);
            CompositeTask task = this.mainTask;
            if (task == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mainTask");
            }

            task.add(binTask);
            this.binLoadTask = binTask;
        } else if (context != null && this.pngResourceId != -1) {
            GlRenderer textureRenderer = this.renderer;
            if (textureRenderer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("renderer");
            }

            TextureLoadTask textureTask = new TextureLoadTask(textureRenderer, context, this.pngResourceId, this.priority);
            this.baseTextureTask = textureTask;
            CompositeTask task = this.mainTask;
            if (task == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mainTask");
            }

            task.add(textureTask);
            FbObjectLoadTask binTask = new FbObjectLoadTask(context, this.binResourceId, ResourceTableFactory.INSTANCE);
            CompositeTask binParentTask = this.mainTask;
            if (binParentTask == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mainTask");
            }

            binParentTask.add(binTask);
            this.binLoadTask = binTask;
        }

        Task2 finishTask = this.mainTask;
        if (finishTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainTask");
        }

        // The callback is attached to mainTask before mainTask joins this task.
        finishTask.onFinishCallback = this.mainTaskListener;
        CompositeTask task = this.mainTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainTask");
        }

        this.add(task);
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * Throws until the atlas has been built, either by GlAtlasLoadAction or by notifyReady.
     */
    public final SpriteAtlas getAtlas() {
        SpriteAtlas readyAtlas = this.atlas;
        if (readyAtlas == null) {
            Intrinsics.throwUninitializedPropertyAccessException("atlas");
        }

        return readyAtlas;
    }

    /**
     * The callback runs before this returns, with null when either load failed.
     */
    public final void requestAtlas(ReadyCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.notifyReady(callback);
    }

    /**
     * Also renames the task so that logs show the path.
     */
    public final void setPath(String path) {
        this.path = path;
        this.setName("TextureAtlasLoadTask, path=" + this.path);
    }

    /**
     * Defaults mean no density folder, scale 1, priority -1, png extension and no resource ids.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, String path, boolean reloadable) {
        super();
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        Intrinsics.checkNotNullParameter(path, "path");
        this.dpiId = -1;
        this.hackScale = 1.0F;
        this.priority = -1;
        this.extension = "png";
        this.mode = -1;
        this.binResourceId = -1;
        this.pngResourceId = -1;
        this.renderer = renderer;
        this.setPath(path);
        this.reloadable = reloadable;
    }

    /**
     * Path route with reloadable set to true.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, String path) {
        this(renderer, path, true);
        this.renderer = renderer;
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    /**
     * Resource route with no path, so dpiId must stay -1 or doInit throws.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, Context context, int pngResourceId, int binResourceId) {
        super();
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        Intrinsics.checkNotNullParameter(context, "context");
        this.dpiId = -1;
        this.hackScale = 1.0F;
        this.priority = -1;
        this.extension = "png";
        this.mode = -1;
        this.binResourceId = -1;
        this.pngResourceId = -1;
        this.renderer = renderer;
        this.context = context;
        this.pngResourceId = pngResourceId;
        this.binResourceId = binResourceId;
        this.setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
    }

    /**
     * Receives the atlas, or null when the bin or texture load did not succeed.
     */
    public interface ReadyCallback {
        void onReady(SpriteAtlas atlas);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
