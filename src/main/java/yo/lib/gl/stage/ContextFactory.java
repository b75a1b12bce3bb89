/*
 * Supplies GLSurfaceView with its EGL contexts. A context is first requested for client version 3.
 * If EGL reports any error, a version 2 context is requested instead. The context is created
 * without sharing, and destroying it simply hands it back to EGL.
 */
package yo.lib.gl.stage;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE
        };

        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        // fall back to an OpenGL ES 2 context
        if (egl.eglGetError() != EGL14.EGL_SUCCESS) {
            contextAttribs = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
            };
            context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        }
        return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
