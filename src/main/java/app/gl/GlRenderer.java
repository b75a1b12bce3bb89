/*
 * Drives rendering for a GLSurfaceView. onSurfaceCreated reads GL limits and creates the thread
 * controller and stage once. The first onSurfaceChanged after each creation resets textures and
 * rebuilds the quad batch. onDrawFrame runs queued runnables around drawStage and fires frame
 * signals. A timer started while rendering is enabled pauses drawing when it ticks, and from then
 * on frames only fire pausedEvent until setPaused(false) is called. drawStage throttles to the fps
 * limit and counts frames per second.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.sound.SoundManager;
import app.core.thread.GlThreadController;
import app.core.thread.GlThreadHandle;
import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.EventHub;
import rs.lib.mp.display.MatrixUtil;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.MinuteTimer;

public abstract class GlRenderer
        extends EventHub
        implements GLSurfaceView.Renderer {
    public static final Companion companion = new Companion(null);
    public GL10 glContext;
    public float[] glMatrix;
    public Rect2 rootContainer;
    public Stage stage;
    /**
     * fpsTimer sums frame deltas in milliseconds, frameCounter counts frames in the current
     * one-second window, and fps keeps the count from the last completed window.
     */
    private int fpsTimer;
    private int frameCounter;
    private int fps;
    private GlThreadController threadController;

    @Override
    public boolean isEnabled() {
        return this.glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private SoundManager renderTarget;
    private int maxTextureSize;
    public Signal<Object> createdEvent;
    public Signal<Object> droppedEvent;
    public Signal<Object> pausedEvent;
    public Signal<Object> frameEvent;
    private Signal<Object> resizeEvent;
    public String name;
    private GLSurfaceView glSurfaceView;
    private TextureManager textureManager;
    public ArrayList<Runnable> beforeDrawCalls;
    public ArrayList<Runnable> afterDrawCalls;
    public boolean ok;
    /**
     * Frames draw the stage only while ready; paused frames are reported either way.
     */
    public boolean ready = true;
    private float[] projectionMatrix;
    private MinuteTimer timer;
    private long lastTick;
    /**
     * Holds the names of bound frame buffers, with the currently bound one last; popFrameBuffer
     * rebinds the new last entry.
     */
    private final ArrayList<Integer> frameBufferStack;
    private int maxAnisotropy;
    private int glVersion;

    private final EventListener<Event> timerListener;

    /**
     * Starts at 0, so frames are not throttled until setFpsLimit is called with a limit other than
     * the initial 50.
     */
    private long frameIntervalMs;
    private boolean enabled;
    private boolean paused;
    private boolean disposed;
    private boolean dirty;
    private int viewWidth;
    private int viewHeight;
    private int fpsLimit;
    private QuadBatch renderer;
    /**
     * Set by onSurfaceCreated so that the next onSurfaceChanged rebuilds GL-side state for the new
     * context.
     */
    private boolean needsInit;
    private long lastFrameTime;

    public GlRenderer(String name, GLSurfaceView glSurfaceView) {
        super();
        this.name = name;
        this.glSurfaceView = glSurfaceView;
        this.createdEvent = new Signal();
        this.droppedEvent = new Signal();
        this.pausedEvent = new Signal();
        this.frameEvent = new Signal();
        this.resizeEvent = new Signal();
        this.textureManager = new TextureManager(this);
        this.beforeDrawCalls = new ArrayList();
        this.afterDrawCalls = new ArrayList();
        this.ok = true;
        this.projectionMatrix = MatrixUtil.INSTANCE.identity4();
        this.fpsLimit = 50;
        this.needsInit = true;
        this.timer = new MinuteTimer(2000L, 1);
        this.lastTick = -1L;
        this.frameBufferStack = new ArrayList();
        this.maxAnisotropy = 1;
        this.glVersion = 2;
        this.timerListener = new EventListener<Event>() {
            public void onEvent(Event event) {
                GlRenderer.this.setPaused(true);
            }
        };
        // Each tick of this timer pauses rendering; onDrawFrame starts it while rendering is
        // enabled and unpaused.
        this.timer.onTick.addListener(this.timerListener);
    }

    private final QuadBatch getRenderer() {
        QuadBatch result;
        // Built on first use. dispose nulls it, so any later call builds a new batch.
        if (this.renderer == null) {
            result = new QuadBatch(this);
            this.renderer = result;

        } else {
            result = this.renderer;
        }

        return result;
    }

    public final void setEnabled(boolean value) {
        if (!value) {
            // Disabling also clears the pause and stops the timer, so a later enable starts
            // unpaused.
            this.paused = false;
            this.timer.stop();
        }

        this.enabled = value;
    }

    public final void uploadTextures() {
        ArrayList<Texture> textures = this.textureManager.getPendingTextures();
        int i = 0;

        for (int size = textures.size(); i < size; ++i) {
            Object item = textures.get(i);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(item, "textures[i]");
            Texture baseTexture = (Texture) item;
            // -1 marks a texture without a GL name, and a pending texture that already has one is
            // an error.
            if (baseTexture.getGlTextureName() != -1) {
                throw new RuntimeException("baseTexture.glTextureName != -1");
            }

            // A true result is taken to mean the texture left the pending list. i and size step
            // back so the next pass visits the texture that moved into this slot.
            if (this.uploadTexture(baseTexture, baseTexture.getFiltering(), 0)) {
                --size;
                --i;
            }
        }
    }

    public final void popFrameBuffer() {
        if (!(this.frameBufferStack.size() != 0)) {
            throw new IllegalStateException("Frame-buffer-stack is empty, unable to pop");
        } else {
            ArrayList<Integer> stack = this.frameBufferStack;
            stack.remove(this.frameBufferStack.size() - 1);
            int i = 0;
            // After popping, the new top is rebound, or 0 (the default frame buffer) when the
            // stack is empty. Push 5, push 7, pop binds 5, and a second pop binds 0.
            if (this.frameBufferStack.size() != 0) {
                Object top = this.frameBufferStack.get(this.frameBufferStack.size() - 1);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(top, "frameBufferStack[frameBufferStack.size - 1]");
                i = (Integer) top;
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i);
        }
    }

    public final void pushFrameBuffer(int frameBufferName) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferName);
        this.frameBufferStack.add(Integer.valueOf(frameBufferName));
    }

    public final void drawStage(Stage stage) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stage, "stage");
        // Queued deletions, the transform update and the viewport come before the batch draws, so
        // the draw sees current transforms and the current view size.
        this.textureManager.deleteQueuedTextures();
        stage.updateTransform();
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        getRenderer().draw();

        long now = System.currentTimeMillis();
        // The first frame only records its time; timing and counting start with the second frame.
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = now;
        } else {
            long delta = now - this.lastFrameTime;
            // A clock step backwards is clamped to 0, so it cannot shorten the fps window.
            if (delta < 0L) {
                delta = 0L;
            }

            // sleep to keep the frame rate at or below the limit
            if (delta < this.frameIntervalMs) {
                try {
                    // With a 20 ms interval and a 12 ms delta, the thread sleeps 8 ms and delta is
                    // measured again, giving about 20.
                    Thread.sleep(this.frameIntervalMs - delta);
                    now = System.currentTimeMillis();
                    delta = now - this.lastFrameTime;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.lastFrameTime = now;
            // Once the summed deltas reach 1000 ms, fps takes the frames counted so far and the
            // window restarts. The increment below then counts this frame in the new window.
            this.fpsTimer += (int) delta;
            if (this.fpsTimer >= 1000) {
                this.fps = this.frameCounter;
                this.frameCounter = 0;
                this.fpsTimer = 0;
            }

            ++this.frameCounter;
        }

        // threadController is created in onSurfaceCreated, and reaching this point before that
        // throws.
        GlThreadController controller = this.threadController;
        if (controller == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadController");
        }
        controller.tick();
    }

    public final void drawObject(DisplayObject dob) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dob, "dob");
        QuadBatch renderer = this.getRenderer();
        // Hidden objects are skipped, but the batch is flushed either way.
        if (dob.isWorldVisible()) {
            renderer.drawObject(dob);
        }

        renderer.flush();
    }

    public final void setViewportSize(int width, int height) {
        if (this.viewWidth != width || this.viewHeight != height) {
            this.viewWidth = width;
            this.viewHeight = height;
            float[] matrix = this.projectionMatrix;
            // This is an orthographic pixel-to-clip mapping with y flipped. With width 800, x 0
            // maps to -1 and x 400 to 0; with height 600, y 0 maps to 1 and y 600 to -1. Slots 12
            // and 13 hold the translation, column-major as OpenGL expects.
            matrix[0] = 2.0F / (float) width;
            matrix[5] = -2.0F / (float) height;
            matrix[12] = -1.0F;
            matrix[13] = 1.0F;
            this.resizeEvent.dispatch(null);
        }
    }

    public final void setRenderTarget(SoundManager value) {
        this.renderTarget = value;
    }

    /**
     * Integer milliseconds: limit 60 gives 16 ms, about 62 fps. A limit of 0 makes the interval
     * 0, so frames are not throttled.
     */
    public final void setFpsLimit(int limit) {
        if (this.fpsLimit != limit) {
            this.fpsLimit = limit;
            this.frameIntervalMs = limit > 0 ? (long) (1000.0F / (float) limit) : 0L;
        }
    }

    public final float[] getProjectionMatrix() {
        return this.projectionMatrix;
    }

    public final void setProjectionMatrix(float[] value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.projectionMatrix = value;
    }

    public final void setPaused(boolean b) {
        this.paused = b;
    }

    public final void requestRedraw() {
        // Only sets a flag. Nothing in this class reads it besides isDirty, and clearDirty resets
        // it.
        this.dirty = true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final boolean uploadTexture(Texture texture, int filtering, int textureIndex) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(texture, "texture");
        return this.textureManager.bindTexture(texture, filtering, textureIndex);
    }

    public void checkGlThread(String from) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(from, "from");
        Thread thread = Thread.currentThread();
        GlThreadHandle controller = this.threadController;
        if (controller == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadController");
        }

        // Compares against the thread reported by the controller built in onSurfaceCreated; any
        // other thread throws, tagged with from.
        if (thread != controller.getThread()) {
            throw new RuntimeException(from + " Wrong GL thread. Current:" + Thread.currentThread());
        }
    }

    public final Texture getBlankTexture() {
        return this.textureManager.createBaseTexture();
    }

    public final Texture loadTextureResource(Context context, int resId, int option) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        return this.textureManager.createTextureFromContext(context, resId, option);
    }

    public final Texture loadTextureFile(String path, boolean option, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        return this.textureManager.createTextureFromPath(path, option, flags);
    }

    public final void dispose() {
        // Stage and batch are released and their fields nulled. The stage is recreated only by a
        // later onSurfaceCreated, and the batch by getRenderer.
        this.disposed = true;
        this.timer.onTick.removeListener(this.timerListener);
        DisplayObjectContainer currentStage = this.stage;
        if (currentStage != null) {
            currentStage.dispose();
            this.stage = null;
        }

        QuadBatch currentRenderer = this.renderer;
        if (currentRenderer != null) {
            currentRenderer.clearBuffers();
            this.renderer = null;
        }

        this.textureManager.clear();
        if (this.threadController != null) {
            GlThreadController controller = this.threadController;
            if (controller == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadController");
            }

            controller.dispose();
        }

    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    public final double getElapsedTime() {
        // Returns the texture manager's total memory figure in megabytes, widened to double.
        return (double) this.textureManager.getTotalMemoryMb();
    }

    public final int getDrawCount() {
        // Reading draw statistics builds the batch if none exists yet.
        return this.getRenderer().getLastDrawCalls();
    }

    public final int getQuadCount() {
        return this.getRenderer().getLastQuadCount();
    }

    public final GLSurfaceView getGlSurfaceView() {
        return this.glSurfaceView;
    }

    public final int getGlVersion() {
        return this.glVersion;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    public final int getMaxAnisotropy() {
        return this.maxAnisotropy;
    }

    public final int getFps() {
        return this.fps;
    }

    public final Signal<Object> getResizeEvent() {
        return this.resizeEvent;
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    public final GlThreadController getThreadController() {
        GlThreadController controller = this.threadController;
        if (controller == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadController");
        }

        return controller;
    }

    public final int getFrameCount() {
        // Returns the batch's last quad count, the same value as getQuadCount.
        return this.getRenderer().getLastQuadCount();
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    public final void resetTextures() {
        this.textureManager.invalidateTextures();
    }

    public void onDrawFrame(GL10 gl) {
        GlThreadHandle controller = this.threadController;
        if (controller == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadController");
        }

        // Once the controller is disposed, frames are dropped before the stage is checked.
        if (controller.isDisposed()) {
            return;
        }

        Stage stage1 = this.stage;
        if (stage1 == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // The timer is reset and started only while rendering is enabled, unpaused and the timer
        // is not already running.
        if (this.enabled && !this.paused && !this.timer.isRunning()) {
            this.timer.reset();
            this.timer.start();
        }

        if (!this.paused) {
            if (!this.ready) {
                return;
            }
            // The size is read before running the calls. Runnables queued during the loop are
            // appended after len, so they skip this frame and survive the subList clear for the
            // next one.
            int len = this.beforeDrawCalls.size();
            if (len != 0) {
                for (int i = 0; i < len; ++i) {
                    Object item = this.beforeDrawCalls.get(i);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(item, "beforeDrawCalls[i]");
                    ((Runnable) item).run();
                }

                this.beforeDrawCalls.subList(0, len).clear();
            }

            this.drawStage(stage1);
            len = this.afterDrawCalls.size();
            if (len != 0) {
                for (int i = 0; i < len; ++i) {
                    Object item = this.afterDrawCalls.get(i);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(item, "afterDrawCalls[i]");
                    ((Runnable) item).run();
                }

                this.afterDrawCalls.subList(0, len).clear();
            }

            this.frameEvent.dispatch(null);
            // getEvents() fires only in when-dirty render mode, after frameEvent.
            if (this.isEnabled()) {
                this.getEvents().dispatch(null);
            }
        } else {
            this.pausedEvent.dispatch(null);
        }

    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gl, "arg0");
        Stage stage1 = this.stage;
        if (stage1 == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // needsInit is set by each onSurfaceCreated, so this branch runs once per new GL context.
        // Textures from the old context are reset, droppedEvent fires, the old batch's buffers are
        // cleared and a new batch is built.
        if (this.needsInit) {
            this.needsInit = false;
            this.resetTextures();
            this.droppedEvent.dispatch(new Event("dropped"));
            QuadBatch oldRenderer = this.renderer;
            if (oldRenderer != null) {
                oldRenderer.clearBuffers();
            }

            this.renderer = new QuadBatch(this);
            this.setViewportSize(width, height);
            // createdEvent fires after the viewport and projection are set, so listeners see the
            // new size; the stage is sized last in both branches.
            this.createdEvent.dispatch(new Event("created"));
            stage1.setSize(width, height);
        } else {
            this.setViewportSize(width, height);
            stage1.setSize(width, height);
        }

    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gl, "gl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(config, "arg1");
        // A non-null context means an earlier surface existed, so the context loss is reported.
        // The controller and stage persist across surfaces and are created only the first time.
        if (this.glContext != null) {
            Crashlytics.recordException(new IllegalStateException("glContext lost"));
        }

        this.glContext = gl;
        if (this.threadController == null) {
            this.threadController = this.createThreadController();
        }

        if (this.stage == null) {
            this.stage = new GlStage(this);
        }

        this.needsInit = true;
        float[] size = new float[1];
        int[] texSize = new int[1];
        // The anisotropy limit is truncated to int. Any version string containing "2.0" counts as
        // GL 2 and all others as 3, so "OpenGL ES 3.2" gives 3.
        GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, size, 0);
        this.maxAnisotropy = (int) size[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texSize, 0);
        this.maxTextureSize = texSize[0];
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(version, "version");
        this.glVersion = kotlin.text.StringsKt.contains(version, "2.0", false) ? 2 : 3;
    }

    /**
     * Called from the first onSurfaceCreated. checkGlThread compares against the returned
     * controller's thread, and drawStage ticks it each frame.
     */
    protected abstract GlThreadController createThreadController();
}
