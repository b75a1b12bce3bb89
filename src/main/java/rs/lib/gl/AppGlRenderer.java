package rs.lib.gl;

import android.opengl.GLSurfaceView;

import app.core.thread.GlThreadController;
import app.gl.GlRenderer;

/**
 * The renderer of the app's GL views: its work runs on the view's GL thread.
 */
public class AppGlRenderer extends GlRenderer {
    public AppGlRenderer(GLSurfaceView glSurfaceView, String name) {
        super(name, glSurfaceView);
    }

    /**
     * Called on the GL thread when its first surface is created.
     */
    @Override
    protected GlThreadController createThreadController() {
        return new GlThreadController(Thread.currentThread());
    }
}
