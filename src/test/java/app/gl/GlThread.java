package app.gl;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;

import app.bitmap.BitmapManager;
import app.bitmap.IntBufferPixelBuffer;
import app.core.SystemContext;
import rs.lib.gl.AppGlRenderer;

/**
 * A GL thread for tests: a renderer of a GL view whose surface is created and sized on a thread
 * of its own, where the test code then runs, as the view's GL thread would run it.
 */
public final class GlThread {
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    public final AppGlRenderer renderer;

    public GlThread(int width, int height) {
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(RuntimeEnvironment.getApplication());
        }
        // a view that draws continuously without starting a GL thread of its own
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public int getRenderMode() {
                return RENDERMODE_CONTINUOUSLY;
            }
        };
        renderer = new AppGlRenderer(view, "test");
        run(() -> {
            renderer.onSurfaceCreated(GL, new EGLConfig() {
            });
            renderer.onSurfaceChanged(GL, width, height);
            return null;
        });
    }

    public GlStage stage() {
        return (GlStage) renderer.stage;
    }

    public void drawFrame() {
        run(() -> {
            renderer.onDrawFrame(GL);
            return null;
        });
    }

    /**
     * A texture of the given size, registered with the renderer; call it on the GL thread.
     */
    public Texture texture(int width, int height) {
        return new Texture(renderer.getTextureManager(), IntBufferPixelBuffer.wrapArray(new int[width * height], width, height, "test"));
    }

    public <T> T run(Callable<T> code) {
        try {
            return thread.submit(code).get();
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
