package app.gl;

import android.opengl.GLES20;

import app.core.DebugLog;

/**
 * Compiles GLSL shader sources on the GL thread.
 */
public final class ShaderCompiler {
    private ShaderCompiler() {
    }

    /**
     * Returns the shader name, or 0 when compilation fails; the failure and the driver's log are
     * reported and the shader is deleted.
     */
    public static int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (shader != 0 && status[0] == 0) {
            DebugLog.logSevere("ShaderCompiler, compile error: " + GLES20.glGetShaderInfoLog(shader) + "\n" + source);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
