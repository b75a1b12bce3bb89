package launcher;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The display's part for the GL views of a window, which Robolectric has no EGL for: a shown GL view gets its
 * surface (created, then sized to the view) and then its frames, each call on the view's own GL thread (its
 * queued events), as the view's GL thread would make them with a real surface.
 */
public final class GlSurfaces {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private static final Map<GLSurfaceView, Boolean> CREATED = new WeakHashMap<>();

    private GlSurfaces() {
    }

    /** Creates the surfaces of the window's shown GL views that have none yet, then draws one frame of each. */
    public static void frame(View root) {
        for (GLSurfaceView view : find(root, new ArrayList<>())) {
            GLSurfaceView.Renderer renderer = renderer(view);
            if (renderer == null || view.getWidth() == 0 || view.getHeight() == 0) {
                continue;
            }
            if (!CREATED.containsKey(view)) {
                CREATED.put(view, true);
                runOnGlThread(view, () -> {
                    renderer.onSurfaceCreated(GL, new EGLConfig() {
                    });
                    renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
                });
            }
            runOnGlThread(view, () -> renderer.onDrawFrame(GL));
        }
    }

    public static List<GLSurfaceView> find(View view, List<GLSurfaceView> found) {
        if (view == null || !view.isShown()) {
            return found;
        }
        if (view instanceof GLSurfaceView) {
            found.add((GLSurfaceView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), found);
            }
        }
        return found;
    }

    public static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runOnGlThread(GLSurfaceView view, Runnable call) {
        call(view, () -> {
            call.run();
            return null;
        });
    }

    /** Runs the code on the view's GL thread (where its renderer draws) and gives its result. */
    public static <T> T call(GLSurfaceView view, Callable<T> code) {
        FutureTask<T> task = new FutureTask<>(code);
        view.queueEvent(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
