package app.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GL driver as far as the engine asks it for names and its version; every other call does
 * nothing, as under Robolectric.
 */
@Implements(GLES20.class)
public class ShadowGles20 {
    private static int lastName;

    @Implementation
    protected static String glGetString(int name) {
        return "OpenGL ES 2.0";
    }

    @Implementation
    protected static void glGenTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = ++lastName;
        }
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] names, int offset) {
        glGenTextures(n, names, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++lastName;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++lastName;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = 1;
    }
}
