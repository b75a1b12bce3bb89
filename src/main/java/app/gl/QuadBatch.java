/*
 * Turns a display tree into GL draw calls. draw clears the frame and walks the tree through
 * drawObject. addQuad writes each sprite's four transformed vertices into the vertices array, and
 * flush copies that array to GL and draws it with a program built on first use. The bound texture,
 * blend mode and clip describe the run being collected. A change to any of them, a full buffer or
 * a GlDisplayObject flushes the run first. Each draw ends by recording the frame's draw calls and
 * quads for the two getters.
 */
package app.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.Stage;

/**
 * Draws the display tree of a renderer. TextureSprites are collected into one vertex buffer and
 * drawn with one call per run of quads that share texture, filtering, blend mode and clip rect;
 * a GlDisplayObject flushes the run and draws itself. Fragment colour is
 * texture * lights + covers, times the world alpha.
 */
public final class QuadBatch {
    /**
     * With 1024 quads the vertex indices reach 4095, which the unsigned short indices can hold.
     */
    private static final int MAX_QUADS = 1024;
    /** x, y, u, v, lights rgba, covers rgba, alpha */
    private static final int FLOATS_PER_VERTEX = 13;
    /**
     * Bytes from one vertex to the next: 13 floats of 4 bytes each, so 52.
     */
    private static final int STRIDE = FLOATS_PER_VERTEX * 4;

    private static final String VERTEX_SHADER = "uniform mat4 uMatrix;"
            + "attribute vec2 aPosition;attribute vec2 aTexCoord;attribute vec4 aLight;attribute vec4 aCover;attribute float aAlpha;"
            + "varying vec2 vTexCoord;varying vec4 vLight;varying vec4 vCover;varying float vAlpha;"
            + "void main(void) {gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);"
            + "vTexCoord = aTexCoord;vLight = aLight;vCover = aCover;vAlpha = aAlpha;}";
    /**
     * Lights multiply the texel and covers add to it per channel, then the world alpha scales only
     * the alpha. For example, white lights with zero covers leave the texel unchanged.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;uniform sampler2D uSampler;"
            + "varying vec2 vTexCoord;varying vec4 vLight;varying vec4 vCover;varying float vAlpha;"
            + "void main(void) {vec4 c = texture2D(uSampler, vTexCoord) * vLight + vCover;"
            + "gl_FragColor = vec4(c.rgb, c.a * vAlpha);}";

    private final GlRenderer renderer;
    /**
     * Vertices of the current run, 4 per quad; flush copies the used part into vertexBuffer.
     */
    private final float[] vertices = new float[MAX_QUADS * 4 * FLOATS_PER_VERTEX];
    private final FloatBuffer vertexBuffer;
    private final ShortBuffer indexBuffer;
    /**
     * Reused for sprites without vertices of their own, so no array is made per quad.
     */
    private final float[] corners = new float[8];
    private final Rect2 currentClip = new Rect2();

    private int program = -1;
    private int positionLocation;
    private int texCoordLocation;
    private int lightLocation;
    private int coverLocation;
    private int alphaLocation;
    private int matrixLocation;
    private int samplerLocation;
    private int whiteTextureName = -1;

    /**
     * Quads in the current run. boundTexture, blendMode, clipped and currentClip hold the state
     * that the whole run shares.
     */
    private int quadCount;
    private int boundTexture = -1;
    private int blendMode = -1;
    private boolean clipped;
    /**
     * Counted during a frame, then copied to lastDrawCalls and lastQuadCount when draw ends.
     */
    private int drawCalls;
    private int frameQuads;
    private int lastDrawCalls;
    private int lastQuadCount;

    public QuadBatch(GlRenderer renderer) {
        this.renderer = renderer;
        // A direct buffer in native byte order, as glVertexAttribPointer reads memory outside the
        // Java heap.
        this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        short[] indices = new short[MAX_QUADS * 6];
        for (int i = 0; i < MAX_QUADS; i++) {
            int v = i * 4;
            int o = i * 6;
            // Each quad is two triangles over its own four vertices, 0-1-2 and 0-2-3. For example,
            // quad 2 fills indices 12 to 17 with 8, 9, 10, 8, 10, 11.
            indices[o] = (short) v;
            indices[o + 1] = (short) (v + 1);
            indices[o + 2] = (short) (v + 2);
            indices[o + 3] = (short) v;
            indices[o + 4] = (short) (v + 2);
            indices[o + 5] = (short) (v + 3);
        }
        this.indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // Filled once here. Only its position is reset before each draw.
        this.indexBuffer.put(indices).position(0);
    }

    /**
     * Clears the frame with the stage background colour and draws the whole stage.
     */
    public void draw() {
        Stage stage = renderer.stage;
        if (stage == null) {
            return;
        }
        float[] background = stage.getBackgroundColor();
        // The background's alpha is ignored, so the frame is always cleared opaque.
        GLES20.glClearColor(background[0], background[1], background[2], 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawCalls = 0;
        frameQuads = 0;
        drawObject(stage);
        // The last run is still queued after the walk, so it is drawn here before the counts are
        // recorded.
        flush();
        lastDrawCalls = drawCalls;
        lastQuadCount = frameQuads;
    }

    /**
     * Queues the visible subtree of dob, children in order, so later children draw on top. A
     * GlDisplayObject may draw another subtree from inside its own render.
     */
    public void drawObject(DisplayObject dob) {
        // A hidden or fully transparent object skips its whole subtree too.
        if (!dob.isVisible() || dob.getWorldAlpha() <= 0f) {
            return;
        }
        if (dob instanceof GlDisplayObject) {
            // Queued quads are drawn first, so the object's own drawing lands over everything
            // before it in the tree.
            flush();
            ((GlDisplayObject) dob).render(renderer, renderer.getProjectionMatrix());
            // the object may have bound its own program and textures
            boundTexture = -1;
            // The object's own render counts as one draw call.
            drawCalls++;
        } else if (dob instanceof TextureSprite) {
            addQuad((TextureSprite) dob);
        }
        // Children are walked after their container has drawn itself, so a container's own quad or
        // drawing sits beneath its children.
        if (dob instanceof DisplayObjectContainer) {
            ArrayList<DisplayObject> children = ((DisplayObjectContainer) dob).getChildren();
            for (int i = 0; i < children.size(); i++) {
                drawObject(children.get(i));
            }
        }
    }

    private void addQuad(TextureSprite sprite) {
        TextureFrame frame = sprite.getTexture();
        float[] local = sprite.getVertices();
        Texture texture = frame != null ? frame.getBaseTexture() : null;
        Rect2 size = frame != null ? frame.getSize() : null;
        // A sprite needs either its own vertices or a frame size to place its corners.
        if (local == null && size == null) {
            return;
        }
        // A disposed or zero-width texture is skipped rather than bound.
        if (texture != null && (texture.isDisposed() || texture.getWidth() <= 0)) {
            return;
        }
        // Without custom vertices, the quad spans the frame size from the origin, with corners
        // (0,0), (w,0), (w,h), (0,h).
        if (local == null) {
            float w = size.getWidth();
            float h = size.getHeight();
            corners[0] = 0f; corners[1] = 0f;
            corners[2] = w; corners[3] = 0f;
            corners[4] = w; corners[5] = h;
            corners[6] = 0f; corners[7] = h;
            local = corners;
        }
        Rect2 clip = sprite.getWorldClipRect();
        // A clip of zero area counts as no clip.
        boolean wantClip = clip != null && clip.getArea() > 0f;
        // Untextured quads sample the white pixel, so their colour is lights plus covers.
        int textureName = texture != null ? texture.getGlTextureName() : whiteTextureName;
        // The run ends when the buffer is full, or when the sprite differs from the run in
        // texture, blend mode, clip use or clip rect. A name of -1 also ends it.
        if (quadCount > 0 && (quadCount == MAX_QUADS || textureName == -1 || textureName != boundTexture
                || sprite.blendMode != blendMode || wantClip != clipped || (wantClip && !currentClip.isSameAs(clip)))) {
            flush();
        }
        // The first quad of a run sets the run's state: it binds the texture and records the blend
        // mode and clip.
        if (quadCount == 0) {
            ensureProgram();
            if (texture != null) {
                // If the upload fails, the sprite is dropped and the run stays empty.
                if (!renderer.uploadTexture(texture, sprite.getFiltering(), 0)) {
                    return;
                }
                boundTexture = texture.getGlTextureName();
            } else {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, whiteTextureName);
                boundTexture = whiteTextureName;
            }
            blendMode = sprite.blendMode;
            clipped = wantClip;
            if (wantClip) {
                currentClip.copyFrom(clip);
            }
        }

        float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;
        // Texture coordinates place the frame's rect within the texture. For example, a 64×32
        // frame at (128, 0) in a 256×256 texture gives u from 0.5 to 0.75 and v from 0 to 0.125.
        if (texture != null && size != null && texture.getWidth() > 0 && texture.getHeight() > 0) {
            float tw = texture.getWidth();
            float th = texture.getHeight();
            u0 = size.getX() / tw;
            v0 = size.getY() / th;
            u1 = (size.getX() + size.getWidth()) / tw;
            v1 = (size.getY() + size.getHeight()) / th;
        }
        float[] m = sprite.getWorldTransform();
        float[] lights = sprite.getLights();
        float[] covers = sprite.getCovers();
        float alpha = sprite.getWorldAlpha();
        int o = quadCount * 4 * FLOATS_PER_VERTEX;
        for (int i = 0; i < 4; i++) {
            float x = local[i * 2];
            float y = local[i * 2 + 1];
            // Positions are stored already transformed by the sprite's 2×3 world matrix, so one
            // projection matrix serves the whole run.
            vertices[o++] = m[0] * x + m[1] * y + m[2];
            vertices[o++] = m[3] * x + m[4] * y + m[5];
            // Vertices 0 and 3 take the left u, and vertices 0 and 1 the top v, matching the
            // corner order above.
            vertices[o++] = (i == 0 || i == 3) ? u0 : u1;
            vertices[o++] = (i < 2) ? v0 : v1;
            // Lights and covers hold four rgba values per corner, so each vertex can be tinted on
            // its own.
            System.arraycopy(lights, i * 4, vertices, o, 4);
            o += 4;
            System.arraycopy(covers, i * 4, vertices, o, 4);
            o += 4;
            vertices[o++] = alpha;
        }
        quadCount++;
        frameQuads++;
    }

    /**
     * Draws the queued quads, if any.
     */
    public void flush() {
        if (quadCount == 0) {
            return;
        }
        ensureProgram();
        GLES20.glUseProgram(program);
        // Vertex positions are already in world space, so only the projection matrix is applied.
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, renderer.getProjectionMatrix(), 0);
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Screen blending adds the source and scales the destination by one minus the source
        // colour. Other modes use plain alpha blending.
        if (blendMode == TextureSprite.BLEND_SCREEN) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        if (clipped) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            int viewHeight = renderer.getViewHeight();
            // The clip's y counts from the top of the view, and the GL scissor's from the bottom.
            // For example, a 100 px tall clip at y 50 in an 800 px view starts at 650.
            GLES20.glScissor((int) currentClip.getX(), viewHeight - (int) currentClip.getY() - (int) currentClip.getHeight(),
                    (int) currentClip.getWidth(), (int) currentClip.getHeight());
        }

        vertexBuffer.position(0);
        // Only the part of the array the run used is copied.
        vertexBuffer.put(vertices, 0, quadCount * 4 * FLOATS_PER_VERTEX);
        bindAttribute(positionLocation, 2, 0);
        bindAttribute(texCoordLocation, 2, 2);
        bindAttribute(lightLocation, 4, 4);
        bindAttribute(coverLocation, 4, 8);
        // Offsets are counted in floats: position, texture coordinates, lights, covers, then
        // alpha.
        bindAttribute(alphaLocation, 1, 12);
        indexBuffer.position(0);
        // Six indices per quad draw its two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadCount * 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        if (clipped) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        drawCalls++;
        quadCount = 0;
    }

    private void bindAttribute(int location, int size, int offset) {
        // Each attribute reads the shared buffer from its own float offset, stepping STRIDE bytes
        // per vertex.
        vertexBuffer.position(offset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    private void ensureProgram() {
        // Built once on first use. clearBuffers sets program back to -1 so the next draw builds it
        // again.
        if (program != -1) {
            return;
        }
        int vs = ShaderCompiler.compileShader(VERTEX_SHADER, GLES20.GL_VERTEX_SHADER);
        int fs = ShaderCompiler.compileShader(FRAGMENT_SHADER, GLES20.GL_FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        lightLocation = GLES20.glGetAttribLocation(program, "aLight");
        coverLocation = GLES20.glGetAttribLocation(program, "aCover");
        alphaLocation = GLES20.glGetAttribLocation(program, "aAlpha");
        matrixLocation = GLES20.glGetUniformLocation(program, "uMatrix");
        samplerLocation = GLES20.glGetUniformLocation(program, "uSampler");

        // a white pixel stands in for the texture of untextured quads
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        whiteTextureName = names[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, whiteTextureName);
        ByteBuffer white = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        // Four bytes of -1 are 255 in each channel: one opaque white RGBA pixel.
        white.put(new byte[]{-1, -1, -1, -1}).position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, white);
        // Nearest filtering needs no mipmaps, so this single-level texture can be sampled.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    }

    /**
     * Frees the program and the white texture; a later draw creates them again.
     */
    public void clearBuffers() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
        if (whiteTextureName != -1) {
            GLES20.glDeleteTextures(1, new int[]{whiteTextureName}, 0);
            whiteTextureName = -1;
        }
        // Queued quads are dropped and the texture binding forgotten, so the next run binds its
        // texture anew.
        quadCount = 0;
        boundTexture = -1;
    }

    public int getLastDrawCalls() {
        return lastDrawCalls;
    }

    public int getLastQuadCount() {
        return lastQuadCount;
    }
}
