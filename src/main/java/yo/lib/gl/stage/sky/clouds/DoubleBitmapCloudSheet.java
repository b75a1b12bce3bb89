/*
 * Draws a cloud sheet as four stacked horizontal strips that sample one repeating texture twice,
 * with two scrolling offsets. The fragment shader adds the two alpha samples into a cloud density
 * and maps it between a background and a foreground color. An optional cover gradient adds a
 * per-vertex overlay color that fades from the top edge to the bottom edge. Setters record state
 * and call invalidate, which defers the geometry rebuild to the validate task. doRender reads the
 * rebuilt buffers, advances both layers from the clock while playing, and draws 24 indices.
 */
package yo.lib.gl.stage.sky.clouds;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import app.color.ColorAlpha;
import app.color.gradient.GradientPoint;
import app.color.gradient.GradientUtil;
import app.core.DebugLog;
import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;
import app.gl.Texture;

import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.display.Point2;
import rs.lib.mp.w.ColorMatrix;

public class DoubleBitmapCloudSheet extends GlDisplayObject {
    /**
     * Vertex shader: z is ignored in favor of 1.0, v is flipped with 1.0 - y, and each layer's xy
     * offset from uLayer0/uLayer1 is added so the texture scrolls without touching the vertex
     * data.
     */
    private static final String vsSource =
            "attribute vec3 aVertexPosition;" +
                    "attribute vec2 aTexCoord0;" +
                    "attribute vec2 aTexCoord1;\n" +
                    "#ifdef COVER\n" +
                    "attribute vec4 aCover;\n" +
                    "#endif\n" +
                    "uniform mat4 uMVMatrix;\n" +
                    "uniform vec4 uLayer0;" +
                    "uniform vec4 uLayer1;" +
                    "varying vec2 vTexCoord0;" +
                    "varying vec2 vTexCoord1;\n" +
                    "#ifdef COVER\n" +
                    "varying vec4 vCover;\n" +
                    "#endif\n" +
                    "void main() {\n" +
                    "gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
                    "vTexCoord0 = vec2(aTexCoord0.x, 1.0 - aTexCoord0.y) + uLayer0.xy;" +
                    "vTexCoord1 = vec2(aTexCoord1.x, 1.0 - aTexCoord1.y) + uLayer1.xy;\n" +
                    "#ifdef COVER\n" +
                    "vCover = aCover;\n" +
                    "#endif\n" +
                    "}";

    /**
     * Fragment shader: w sums the alpha of both samples, so it ranges 0..2. The result is uData *
     * w + uBackground. With COVER, the cloud and background terms are scaled by 1 - vCover.w and
     * the premultiplied vCover is added.
     */
    private static final String fsSource =
            "precision mediump float;" +
                    "varying vec2 vTexCoord0;" +
                    "varying vec2 vTexCoord1;\n" +
                    "#ifdef COVER\n" +
                    "varying vec4 vCover;\n" +
                    "#endif\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform vec4 uData;" +
                    "uniform vec4 uBackground;" +
                    "void main() {\n" +
                    "#ifdef COVER\n" +
                    "vec4 v2 = uData * (1.0 - vCover.w);\n" +
                    "vec4 v3 = uBackground * (1.0 - vCover.w) + vCover;\n" +
                    "#else\n" +
                    "vec4 v2 = uData;\n" +
                    "vec4 v3 = uBackground;\n" +
                    "#endif\n" +
                    "float w = texture2D(uTexture, vTexCoord0).w + texture2D(uTexture, vTexCoord1).w;\n" +
                    "gl_FragColor = v2 * w + v3;" +
                    "}";

    private int myWidth;
    private int myHeight;
    private Texture myBaseTexture;
    private int myShader;
    private int myMatrixUniform;
    private int myCoverId;
    private int myVertexPositionId;
    private int myTexCoord0Id;
    private int myTexCoord1Id;
    private int myLayer0Uniform;
    private int myLayer1Uniform;
    private int myDataUniform;
    private int myBackgroundUniform;
    private FloatBuffer myVertexBuffer;
    /**
     * Interleaved vertex data, 11 floats per vertex: position xyz at 0..2, first texcoord at 3..4,
     * second texcoord at 5..6 and cover rgba at 7..10. With 4 vertices per quad and 4 quads this
     * is 176 floats. The constants are compile-time values, so using them above their declarations
     * is legal.
     */
    private final float[] myVertices = new float[VERTEX_LENGTH * 4 * N_QUADS];
    private static final int VERTEX_LENGTH = 11;
    private static final int N_QUADS = 4;
    private ShortBuffer myIndexBuffer;
    private ArrayList<GradientPoint> myCoverGradient;
    /**
     * Two triangles per quad gives 24 indices in all. These stay the same on every rebuild.
     */
    private final short[] myIndices = new short[INDEX_COUNT_PER_QUAD * N_QUADS];
    private static final int INDEX_COUNT_PER_QUAD = 6;
    /**
     * Defaults carry alpha 0 for both colors, so the alpha difference uploaded as uData.w starts
     * at 0.
     */
    private final float[] myBackgroundVector = new float[] {0.5f, 0.5f, 0.5f, 0.0f};
    private final float[] myForegroundVector = new float[] {0.8f, 0.8f, 0.8f, 0.0f};
    private float myForegroundAlpha = 1.0f;
    private boolean myIsPlay = false;
    /**
     * Last clock value given to the layers; doRender reuses it while paused, so the clouds freeze
     * in place instead of jumping.
     */
    private long myPrevMs;
    private boolean myIsEnabled = true;
    /**
     * Starts true; setCoverGradient and invalidateCoverGradient clear it so the next validate run
     * rewrites the cover colors.
     */
    private boolean myCoverGradientVerticesValid = true;

    /**
     * Deferred rebuild run through myValidateAction. It needs myBaseTexture to be set, because
     * totalUpdateVertices reads its size without a null check.
     */
    private final Task2 validate = new Task2() {
        @Override
        public void run() {
            // Nothing is rebuilt while disabled or hidden, so a request made then has no effect;
            // setEnabled(true) calls invalidate to catch up.
            if (!myIsEnabled || !isVisible()) return;
            totalUpdateVertices();
            // The flag is reset before the rewrite, so a later invalidateCoverGradient call can
            // mark it dirty again.
            if (!myCoverGradientVerticesValid && myCoverGradient != null) {
                myCoverGradientVerticesValid = true;
                updateCoverGradientInVertices();
            }
        }
    };

    private ScheduledTask myValidateAction = new ScheduledTask(validate, "DoubleBitmapCloudSheet");

    private final BitmapCloudLayer[] myLayers = new BitmapCloudLayer[2];
    private final ColorAlpha myTempAlphaColor;

    public DoubleBitmapCloudSheet() {
        super();
        myLayers[0] = new BitmapCloudLayer();
        myLayers[1] = new BitmapCloudLayer();
        myTempAlphaColor = new ColorAlpha();

        // The two layers scroll in opposite directions at different rates: 7.5 versus -45 pixels
        // per second.
        setLayerPixelPerSecond(0, 7.5f, 0.8870979f);
        setLayerPixelPerSecond(1, -45.0f, -1.7741958f);
    }

    /**
     * Compiles and links the program and caches attribute and uniform locations. The COVER variant
     * is picked from myCoverGradient at the moment of this call, so the aCover location is only
     * fetched when a gradient was already set.
     */
    private void createProgramAndUpload() {
        int vs;
        String header = "";
        // The define must come before the source so the #ifdef COVER blocks see it.
        if (myCoverGradient != null) header = "#define COVER\n";
        vs = ShaderCompiler.compileShader(header + vsSource, GLES20.GL_VERTEX_SHADER);

        String controllerHeader = "";
        if (myCoverGradient != null) controllerHeader = "#define COVER\n";
        int fs = ShaderCompiler.compileShader(controllerHeader + fsSource, GLES20.GL_FRAGMENT_SHADER);

        myShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(myShader, vs);
        GLES20.glAttachShader(myShader, fs);
        GLES20.glLinkProgram(myShader);
        GLES20.glUseProgram(myShader);

        myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
        myTexCoord0Id = GLES20.glGetAttribLocation(myShader, "aTexCoord0");
        myTexCoord1Id = GLES20.glGetAttribLocation(myShader, "aTexCoord1");
        if (myCoverGradient != null) {
            myCoverId = GLES20.glGetAttribLocation(myShader, "aCover");
        }
        myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
        myLayer0Uniform = GLES20.glGetUniformLocation(myShader, "uLayer0");
        myLayer1Uniform = GLES20.glGetUniformLocation(myShader, "uLayer1");
        myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
        myBackgroundUniform = GLES20.glGetUniformLocation(myShader, "uBackground");

    }

    /**
     * Writes one cover rgba into vertices starting at offset length. A null color gives (0,0,0,1),
     * which in the shader blanks the cloud and background terms and outputs opaque black.
     */
    private void fillCoverToVertex(ColorAlpha coverColorAlpha, float[] vertices, int length) {
        if (coverColorAlpha == null) {
            vertices[length + 0] = 0.0f;
            vertices[length + 1] = 0.0f;
            vertices[length + 2] = 0.0f;
            vertices[length + 3] = 1.0f;
        }
        else {
            int rgb = coverColorAlpha.color;
            float a = coverColorAlpha.alpha;
            // Color channels are premultiplied by alpha, as the shader expects. For example, color
            // 0xff8000 with alpha 0.5 gives r = 0.5, g ≈ 0.251, b = 0 and w = 0.5.
            vertices[length + 0] = (float)((rgb >> 16) & 0xff) * a / 255.0f;
            vertices[length + 1] = (float)((rgb >> 8) & 0xff) * a / 255.0f;
            vertices[length + 2] = (float)((rgb >> 0) & 0xff) * a / 255.0f;
            vertices[length + 3] = a;
        }
    }

    private void invalidate() {
        myValidateAction.resume();
    }

    /**
     * Rebuilds all four strips in myVertices, then copies the vertices and indices into new direct
     * native-order buffers. The strips run from y = 0 to height in equal steps, with corners
     * written in the order top-left, top-right, bottom-right, bottom-left.
     */
    private void totalUpdateVertices() {
        float width = myWidth;
        float height = myHeight;

        float yStep = height / N_QUADS;
        // UV spans are measured in texture repeats, which is why setTexture turns on repeat mode.
        // For portrait 500x1000 with a 256x256 texture, each strip spans u 500/256 ≈ 1.95 and v
        // 1000/256/4 ≈ 0.98.
        float segmentWidth = width /  myBaseTexture.getWidth();
        float segmentHeight = height /  myBaseTexture.getHeight() / N_QUADS;
        // In landscape the mapping turns: u advances per strip and v spans the width. For 1000x500
        // with a 256x256 texture, segmentWidth is 500/256/4 ≈ 0.49 and segmentHeight is 1000/256 ≈
        // 3.91.
        if (width >= height) {
            segmentWidth = height /  myBaseTexture.getWidth() / N_QUADS;
            segmentHeight = width /  myBaseTexture.getHeight();
        }
        float[] c = myVertices;

        Point2 uv1 = new Point2(0, 0);
        Point2 uv2 = new Point2(0, 0);
        Point2 uv3 = new Point2(0, 0);
        Point2 uv4 = new Point2(0, 0);

        float u1 = 0;
        float v1 = 0;

        float y = 0;
        int len = 0;

        // The first strip's top edge takes the gradient color at position 0.
        if (myCoverGradient != null) {
            // set cover color to beginning values
            float position = 0;
            GradientUtil.getLinearAlphaColor(myCoverGradient, position, myTempAlphaColor);
        }

        for (int i = 0; i < N_QUADS; i++) {
            if (width < height) {
                uv1.x = u1;
                uv1.y = v1;
                uv2.x = u1 + segmentWidth;
                uv2.y = v1;
                v1 += segmentHeight;
                uv3.x = uv2.x;
                uv3.y = v1;
                uv4.x = u1;
                uv4.y = v1;
            }
            else {
                // Here v runs from segmentHeight down to v1, which stays 0, while u1 steps by
                // segmentWidth per strip.
                uv1.x = u1;
                uv1.y = segmentHeight;
                uv2.x = u1;
                uv2.y = v1;
                u1 = u1 + segmentWidth;
                uv3.x = u1;
                uv3.y = v1;
                uv4.x = u1;
                uv4.y = segmentHeight;
            }

            // The second texcoord is written into the mirrored quad: strip i fills quad N_QUADS -
            // 1 - i, starting at float 11 * 3 * 4 = 132 when i = 0. The corners are also rotated
            // by two (uv3, uv4, uv1, uv2), so layer 1 sees the layer 0 mapping turned 180 degrees
            // across the sheet.
            int index = VERTEX_LENGTH * (N_QUADS - i - 1) * 4;
            c[len + 0] = 0;
            c[len + 1] = (float)Math.floor(y);
            c[len + 2] = 1;
            c[len + 3] = uv1.x;
            c[len + 4] = uv1.y;
            c[index + 5] = uv3.x;
            c[index + 6] = uv3.y;
            if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, c, len + 7);

            len += VERTEX_LENGTH;
            index += VERTEX_LENGTH;

            c[len + 0] = width;
            c[len + 1] = (float)Math.floor(y);
            c[len + 2] = 1;
            c[len + 3] = uv2.x;
            c[len + 4] = uv2.y;
            c[index + 5] = uv4.x;
            c[index + 6] = uv4.y;
            if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, c, len + 7);

            y += yStep;
            len += VERTEX_LENGTH;
            index += VERTEX_LENGTH;
            if (myCoverGradient != null) {
                // simulate Lerp with shader engine
                float position = (float)Math.floor((i + 1) * 255.0f / (float)N_QUADS);
                GradientUtil.getLinearAlphaColor(myCoverGradient, position, myTempAlphaColor);
            }

            c[len + 0] = width;
            c[len + 1] = (float)Math.floor(y);
            c[len + 2] = 1;
            c[len + 3] = uv3.x;
            c[len + 4] = uv3.y;
            c[index + 5] = uv1.x;
            c[index + 6] = uv1.y;
            if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, c, len + 7);

            len += VERTEX_LENGTH;
            index += VERTEX_LENGTH;

            c[len + 0] = 0;
            c[len + 1] = (float)Math.floor(y);
            c[len + 2] = 1;
            c[len + 3] = uv4.x;
            c[len + 4] = uv4.y;
            c[index + 5] = uv2.x;
            c[index + 6] = uv2.y;
            if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, c, len + 7);

            len += VERTEX_LENGTH;
        }

        // Each quad k uses the triangles (k, k+1, k+2) and (k+2, k+3, k), covering its four
        // corners in the order written above.
        int k = 0;
        final short[] indices = myIndices;
        len = 0;
        for (int i = 0; i < N_QUADS; i++) {
            indices[len + 0] = (short)k;
            indices[len + 1] = (short)(k + 1);
            indices[len + 2] = (short)(k + 2);
            indices[len + 3] = (short)(k + 2);
            indices[len + 4] = (short)(k + 3);
            indices[len + 5] = (short)k;
            len += 6;
            k += 4;
        }

        // New direct buffers are made on each rebuild. Their positions are rewound to 0 so
        // doRender and glDrawElements read from the start.
        ByteOrder order = ByteOrder.nativeOrder();
        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        myIndexBuffer = indexByteBuffer.order(order).asShortBuffer();
        myIndexBuffer.put(indices);
        ((Buffer) myIndexBuffer).position(0);

        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(c.length * 4);
        myVertexBuffer = vertexByteBuffer.order(order).asFloatBuffer();
        myVertexBuffer.put(c);
        ((Buffer) myVertexBuffer).position(0);

    }

    /**
     * Rewrites only the cover floats (offset 7) of each vertex in myVertices, using the same
     * per-strip positions 0, 63, 127, 191 and 255 as totalUpdateVertices, and leaves positions and
     * texcoords as they are.
     */
    private void updateCoverGradientInVertices() {

        // simulate Lerp with shader engine
        // fill beginning values
        float position = 0;
        GradientUtil.getLinearAlphaColor(myCoverGradient, position, myTempAlphaColor);

        int len = 0;

        for (int i = 0; i < N_QUADS; i++) {
            fillCoverToVertex(myTempAlphaColor, myVertices, len + 7);
            len += VERTEX_LENGTH;
            fillCoverToVertex(myTempAlphaColor, myVertices, len + 7);
            len += VERTEX_LENGTH;

            // simulate Lerp with shader engine
            position = (float)Math.floor((i + 1) * 255.0f / (float)N_QUADS);
            GradientUtil.getLinearAlphaColor(myCoverGradient, position, myTempAlphaColor);

            fillCoverToVertex(myTempAlphaColor, myVertices, len + 7);
            len += VERTEX_LENGTH;
            fillCoverToVertex(myTempAlphaColor, myVertices, len + 7);
            len += VERTEX_LENGTH;
        }
    }

    /**
     * Builds a two-point gradient on the 0..255 position scale: transparent white at 128 and
     * opaque white at 255.
     */
    public ArrayList<GradientPoint> createDummyCoverGradient() {
        ColorAlpha colorAlpha1 = new ColorAlpha(0xffffff, 0f);
        ColorAlpha colorAlpha2 = new ColorAlpha(0xffffff, 1f);

        ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint>();
        gradient.add(new GradientPoint(colorAlpha1.color, 128f, colorAlpha1.alpha));
        gradient.add(new GradientPoint(colorAlpha2.color, 255f, Math.min(1f, colorAlpha2.alpha)));
        return gradient;
    }


    @Override
    protected void doDispose() {
        // setEnabled calls invalidate, so cancelling afterwards drops the run it just requested
        // before the action is disposed.
        setEnabled(false);
        myValidateAction.cancel();
        myValidateAction.dispose();
        myValidateAction = null;
        myBaseTexture = null;
        super.doDispose();
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        invalidate();
    }

    @Override
    public void doRender(float[] matrix) {
        if (myVertexBuffer == null || myIndexBuffer == null) return;
        if (!bindBaseTexture(myBaseTexture, 0, 0)) return;

        // The wall clock is divided by DebugLog.logScale before reaching the layers. When paused,
        // myPrevMs is reused; it starts at 0 if play was never on.
        long ms = (long)(System.currentTimeMillis() / DebugLog.logScale);
        if (!myIsPlay) {
            ms = myPrevMs;
        }
        myPrevMs = ms;

        myLayers[0].updateConstantVector(ms);
        myLayers[1].updateConstantVector(ms);

        GLES20.glUseProgram(myShader);
        GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

        float[] v0 = myLayers[0].getConstantVector();
        float[] v1 = myLayers[1].getConstantVector();
        GLES20.glUniform4f(myLayer0Uniform, v0[0], v0[1], v0[2], v0[3]);
        GLES20.glUniform4f(myLayer1Uniform, v1[0], v1[1], v1[2], v1[3]);
        // uData holds the foreground minus the background, so density w = 0 gives the background
        // and w = 1 gives the foreground. With the defaults 0.5 and 0.8, r is 0.3, and w = 2 gives
        // 1.1 before clamping. Only the alpha difference is scaled by myForegroundAlpha.
        float r = myForegroundVector[0] - myBackgroundVector[0];
        float g = myForegroundVector[1] - myBackgroundVector[1];
        float b = myForegroundVector[2] - myBackgroundVector[2];
        float t = myForegroundVector[3] - myBackgroundVector[3];
        float a = t * myForegroundAlpha;

        GLES20.glUniform4f(myDataUniform, r * 1f, g * 1f, b * 1f, a);

        GLES20.glUniform4f(myBackgroundUniform, myBackgroundVector[0], myBackgroundVector[1], myBackgroundVector[2], myBackgroundVector[3]);

        // Standard non-premultiplied alpha blending, so the fragment alpha from uData.w * w +
        // uBackground.w decides how much of the scene behind shows through.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(myVertexPositionId);
        GLES20.glEnableVertexAttribArray(myTexCoord0Id);
        GLES20.glEnableVertexAttribArray(myTexCoord1Id);
        if (myCoverGradient != null) GLES20.glEnableVertexAttribArray(myCoverId);

        // The stride is 44 bytes. position(n) moves the buffer to float n, which sets each
        // attribute's offset: 0 for position, 3 and 5 for the texcoords and 7 for the cover.
        GLES20.glVertexAttribPointer(myVertexPositionId, 3, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(0));
        GLES20.glVertexAttribPointer(myTexCoord0Id, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(3));
        GLES20.glVertexAttribPointer(myTexCoord1Id, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(5));
        if (myCoverGradient != null) GLES20.glVertexAttribPointer(myCoverId, 4, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, ((Buffer) myVertexBuffer).position(7));
        // capacity() is 24, which draws all four strips in one call.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

        GLES20.glDisableVertexAttribArray(myVertexPositionId);
        GLES20.glDisableVertexAttribArray(myTexCoord0Id);
        GLES20.glDisableVertexAttribArray(myTexCoord1Id);
        if (myCoverGradient != null) GLES20.glDisableVertexAttribArray(myCoverId);
    }

    public ArrayList<GradientPoint> getCoverGradient() {
        return myCoverGradient;
    }

    public boolean getEnabled() {
        return myIsEnabled;
    }

    /**
     * Only marks the cover colors as stale; a gradient must already be set, or an
     * IllegalStateException is thrown.
     */
    public void invalidateCoverGradient() {
        if (myCoverGradient == null) {
            throw new IllegalStateException("Cover gradient missing");
        }
        myCoverGradientVerticesValid = false;
        invalidate();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setBackground(int color) {
        setBackground(color, 1);
    }

    /**
     * Does not call invalidate, so the new colors wait for the next validate run started by
     * another change. A null gradient stops the cover attribute being enabled in doRender.
     */
    public void setCoverGradient(ArrayList<GradientPoint> gradient) {
        myCoverGradient = gradient;
        myCoverGradientVerticesValid = false;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        invalidate();
    }

    public void setForeground(int color) {
        setForeground(color, 1);
    }

    public void setLayerPixelPerSecond(int layerIndex, float pixelPerSecond, float speed) {
        BitmapCloudLayer layer = myLayers[layerIndex];
        layer.setPixelPerSecond(pixelPerSecond, speed);
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
    }

    public void setSize(int width, int height) {
        // Unchanged sizes return early and skip the rebuild. New sizes go to both layers before
        // the rebuild is requested.
        if (myWidth == width && myHeight == height) return;

        myWidth = width;
        myHeight = height;

        myLayers[0].setSize(width, height);
        myLayers[1].setSize(width, height);

        invalidate();
    }

    public void setTexture(Texture texture) {
        myBaseTexture = texture;
        // Repeat mode is needed because texcoords plus layer offsets go past 1.0. The texture size
        // is also passed to both layers, but no rebuild is requested here.
        myBaseTexture.setRepeatMode(true);

        int textureWidth = myBaseTexture.getWidth();
        int textureHeight = myBaseTexture.getHeight();

        myLayers[0].setTextureSize(textureWidth, textureHeight);
        myLayers[1].setTextureSize(textureWidth, textureHeight);
    }

    public void setBackground(int color, float a) {
        ColorMatrix.INSTANCE.setRgba(myBackgroundVector, color, a);
    }

    public void setForeground(int color, float a) {
        // The foreground color is stored with alpha 1, and a is kept in myForegroundAlpha, which
        // doRender applies only to the alpha difference.
        ColorMatrix.INSTANCE.setRgba(myForegroundVector, color, 1);
        myForegroundAlpha = a;
    }
}
