/*
 * Draws a texture over a triangle strip whose vertices a subclass rewrites each frame. doInit
 * compiles and links the shader program once. doRender asks layoutStrip for vertices, copies them
 * into a direct buffer, sets the uniforms and draws with alpha blending. doDispose deletes the
 * program. The vertices array and buffer are sized once, in the constructor, and reused on every
 * frame.
 */
package rs.lib.gl.effect;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;
import app.gl.Texture;

/**
 * A texture drawn on a triangle strip that a subclass lays out each frame as x, y, u, v per
 * vertex, tinted by the parent's colour transform and faded by the world alpha.
 */
abstract class TexturedStrip extends GlDisplayObject {
    private static final String VERTEX_SHADER = "uniform mat4 uMatrix;attribute vec2 aPosition;attribute vec2 aTexCoord;"
            + "varying vec2 vTexCoord;void main(void) {gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);vTexCoord = aTexCoord;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;uniform sampler2D uSampler;uniform vec4 uLight;uniform vec4 uCover;"
            + "uniform float uAlpha;varying vec2 vTexCoord;void main(void) {vec4 c = texture2D(uSampler, vTexCoord) * uLight + uCover;"
            + "gl_FragColor = vec4(c.rgb, c.a * uAlpha);}";
    /**
     * The first four values multiply the texture colour (uLight) and the last four are added to it
     * (uCover), so ones then zeros leave the texture unchanged.
     */
    private static final float[] NO_TINT = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};

    protected final Texture texture;
    private final float[] vertices;
    private final FloatBuffer buffer;
    private int program;

    TexturedStrip(Texture texture, int maxVertices) {
        this.texture = texture;
        // Four floats per vertex, so layoutStrip must write at most maxVertices vertices.
        this.vertices = new float[maxVertices * 4];
        // Four bytes per float. GL reads the buffer straight from memory, so it is direct and in
        // native byte order.
        this.buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Fills vertices with x, y, u, v quadruples and returns how many vertices it wrote.
     */
    protected abstract int layoutStrip(float[] vertices);

    @Override
    protected void doInit() {
        int vs = ShaderCompiler.compileShader(VERTEX_SHADER, GLES20.GL_VERTEX_SHADER);
        int fs = ShaderCompiler.compileShader(FRAGMENT_SHADER, GLES20.GL_FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
    }

    @Override
    protected void doRender(float[] transform) {
        int count = layoutStrip(vertices);
        // Fewer than three vertices make no triangle. The layout still runs first, and the draw is
        // also skipped when the texture cannot be bound.
        if (count < 3 || !bindBaseTexture(texture, 1, 0)) {
            return;
        }
        // A composite transform is read as eight floats, in the same layout as NO_TINT.
        float[] tint = parent != null && parent.getCompositeColorTransform() != null ? parent.getCompositeColorTransform() : NO_TINT;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, transform, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSampler"), 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLight"), tint[0], tint[1], tint[2], tint[3]);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uCover"), tint[4], tint[5], tint[6], tint[7]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), getWorldAlpha());
        buffer.position(0);
        buffer.put(vertices, 0, count * 4);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        buffer.position(0);
        // The stride is 16 bytes, one x, y, u, v vertex. Position starts at float 0, and the
        // texture coordinate at float 2 (the buffer position counts floats, not bytes).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(position);
        buffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // For example, a count of 4 draws two triangles that share an edge, making one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
    }

    @Override
    protected void doDispose() {
        // The program exists only if doInit ran.
        if (isGlInitialized()) {
            GLES20.glDeleteProgram(program);
        }
        super.doDispose();
    }
}
