/*
 * Draws a fixed field of small textured quads that twinkle in the vertex shader. Geometry is built
 * on the CPU by updateVertices(), which runs through a deferred ScheduledTask whenever
 * invalidate() resumes it, provided the sheet is enabled and visible. Growing the height appends
 * stars only for the new strip and keeps the existing ones. Changing the width or the texture
 * discards everything and starts over. Each vertex holds seven floats: position, texture
 * coordinates, start phase, period and alpha. doInit() builds the program, and doRender() binds
 * the interleaved attributes and draws indexed triangles, passing time and alpha as uniforms.
 */
package yo.lib.gl.stage.sky.star;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;
import app.gl.Texture;

import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;

public class StarSheet extends GlDisplayObject {
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int VERTEX_LENGTH = 7;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	/**
	 * Within each period, the first uBlinkPeriod ms dips alpha in a V from full to zero and back,
	 * and the rest stays steady. For example, with a period of 20000 ms, tBlink is 0.05 and alpha
	 * reaches zero at t = 0.025.
	 */
	private static final String mySourceVS = "" +
			"uniform float uTime;" +
			"uniform float uBlinkPeriod;" +
			"uniform float uAlpha;" +
			"attribute vec2 aVertexPosition;" +
			"attribute vec2 aTexCoord;" +
			"attribute float aParticleStartPhase;" +
			"attribute float aParticlePeriod;" +
			"attribute float aParticleAlpha;" +
			"uniform mat4 uMVMatrix;" +
			"varying vec2 vTexCoord;" +
			"varying float vAlpha;" +
			"float particleTime;" +
			"float t;" +
			"float tBlink;" +
			"void main(void) {" +
			"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
			"vTexCoord = aTexCoord;" +
			"particleTime = uTime - aParticleStartPhase;" +
			"t = fract(particleTime / aParticlePeriod);" +
			"tBlink = uBlinkPeriod / aParticlePeriod;" +
			"vAlpha = 2.0 * abs(t / tBlink - 0.5) * aParticleAlpha * uAlpha;" +
			"if (t >= tBlink) vAlpha = aParticleAlpha * uAlpha;" +
		"}";

	/**
	 * Only the alpha channel is scaled by vAlpha; the texture color passes through unchanged.
	 */
	private static final String mySourceFS = "" +
			"precision mediump float;" +
			"varying vec2 vTexCoord;" +
			"varying float vAlpha;" +
			"uniform sampler2D uTexture;" +
			"void main(void) {" +
			"gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1, 1, 1, vAlpha);" +
			"}";

	public boolean play;
	private float myDpiScale;
	/**
	 * Rows from 0 up to this height already hold stars; totalInvalidate resets it to 0.
	 */
	private int myFilledHeight;
	private float myDensity;
	private boolean myIsEnabled;
	private int myConstantAlphaUniform;
	private int myConstantBlinkPeriodUniform;
	private int myConstantTimeUniform;
	private float myAlpha;
	private ShortBuffer myIndexBuffer;
	private FloatBuffer myVertexBuffer;
	private int myHeight;
	private int myWidth;
	private Texture myTexture;
	private int myShader;
	private int myParticleAlphaId;
	private int myParticlePeriodId;
	private int myParticleStartPhaseId;
	private int myTexCoordId;
	private int myVertexPositionId;
	private int myMatrixUniform;
	private ScheduledTask myValidateAction;
	/**
	 * Skipped while disabled or hidden; setEnabled and setVisible(true) call invalidate() again so
	 * the work is not lost.
	 */
	private final Task2 validate = new Task2() {

		@Override
		public void run() {
			if (!myIsEnabled || !isVisible())
				return;

			updateVertices();
		}
	};

	public StarSheet () {

		play = false;

		myDpiScale = 1;
		myDensity = 1;
		myIsEnabled = true;
		myAlpha = 1;
		myFilledHeight = 0;

		myValidateAction = new ScheduledTask(validate, "StarSheet");

		// Star count scales with 1/scale²; at 280 dpi the scale is 0.5, which gives four times as
		// many stars per unit area as at 560 dpi.
		myDpiScale = DeviceProfile.dpi / 560f;
	}

	private void createProgramAndUpload() {
		int vertexShader = ShaderCompiler.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		int fragmentShader = ShaderCompiler.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vertexShader);
		GLES20.glAttachShader(myShader, fragmentShader);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		myParticlePeriodId = GLES20.glGetAttribLocation(myShader, "aParticlePeriod");
		myParticleAlphaId = GLES20.glGetAttribLocation(myShader, "aParticleAlpha");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantBlinkPeriodUniform = GLES20.glGetUniformLocation(myShader, "uBlinkPeriod");
		myConstantAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}

	private void invalidate() {
		myValidateAction.resume();
	}

	private void totalInvalidate() {
		// Dropping both buffers makes the next validation rebuild every star from row 0.
		myFilledHeight = 0;
		myIndexBuffer = null;
		myVertexBuffer = null;
		invalidate();
	}

	// Appends stars for the rows between the already filled height and the current height
	private void updateVertices() {
		if (this.myWidth == 0)
			return;
		// Covers only the strip not yet filled; after the height shrinks this is negative, nothing
		// is added, and the stars already built remain.
		int height = this.myHeight - this.myFilledHeight;
		int fillingSquare = this.myWidth * height;
		if (fillingSquare < 0)
			return;
		// For example, width 1000, strip 500, density 1 and scale 1 give ceil(0.002 × 500000) =
		// 1000 stars.
		double squareCount = (int) Math.ceil(0.002 * fillingSquare * this.myDensity / (double)(this.myDpiScale * this.myDpiScale));
		if (squareCount == 0)
			return;
		float x, y, startPhase, period, size, alpha;
		float phase;
		short[] indices = new short[(int) (squareCount * INDEX_COUNT_PER_QUAD)];
		int indicesIndex = 0;
		float[] vertices = new float[(int) (squareCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH)];
		int verticesIndex = 0;
		for (int i = 0; i < squareCount; i++) {
			x = (int)Math.floor(Math.random() * this.myWidth);
			// y runs from -myFilledHeight down into the new strip, so new stars sit beyond the
			// ones already built.
			y = -this.myFilledHeight - (int)Math.floor(Math.random() * height);
			phase = (float)Math.random();
			// Periods are whole milliseconds from 15000 to 30000, and the random phase offsets
			// each star's blink so they do not pulse together.
			period = (int)(1000 * (15 + (float)Math.random() * 15));
			startPhase = phase * period;
			size = (float)(0.5 + Math.random() * 0.99f);
			alpha = 1;
			// About 5% of stars (phase ≥ 0.95) stay at full alpha; the rest get 0.3–1.0.
			if (phase < (float)0.95)
				alpha = (float)(Math.random() * 0.7f + 0.3f);
			// The corners go in the order (x,y), (x+size,y), (x,y+size), (x+size,y+size), with
			// texture coordinates 00, 10, 01, 11.
			vertices[verticesIndex + 0] = x;
			vertices[verticesIndex + 1] = y;
			vertices[verticesIndex + 2] = 0;
			vertices[verticesIndex + 3] = 0;
			vertices[verticesIndex + 4] = startPhase;
			vertices[verticesIndex + 5] = period;
			vertices[verticesIndex + 6] = alpha;
			verticesIndex += VERTEX_LENGTH;
			vertices[verticesIndex + 0] = x + size;
			vertices[verticesIndex + 1] = y;
			vertices[verticesIndex + 2] = 1;
			vertices[verticesIndex + 3] = 0;
			vertices[verticesIndex + 4] = startPhase;
			vertices[verticesIndex + 5] = period;
			vertices[verticesIndex + 6] = alpha;
			verticesIndex += VERTEX_LENGTH;
			vertices[verticesIndex + 0] = x;
			vertices[verticesIndex + 1] = y + size;
			vertices[verticesIndex + 2] = 0;
			vertices[verticesIndex + 3] = 1;
			vertices[verticesIndex + 4] = startPhase;
			vertices[verticesIndex + 5] = period;
			vertices[verticesIndex + 6] = alpha;
			verticesIndex += VERTEX_LENGTH;
			vertices[verticesIndex + 0] = x + size;
			vertices[verticesIndex + 1] = y + size;
			vertices[verticesIndex + 2] = 1;
			vertices[verticesIndex + 3] = 1;
			vertices[verticesIndex + 4] = startPhase;
			vertices[verticesIndex + 5] = period;
			vertices[verticesIndex + 6] = alpha;
			verticesIndex += VERTEX_LENGTH;
		}

		int vertexId = 0;
		// New indices continue after the vertices already in the buffer, which is capacity divided
		// by seven floats per vertex.
		if (this.myVertexBuffer != null)
			vertexId = (short) (this.myVertexBuffer.capacity() / VERTEX_LENGTH);
		for (int i = 0; i < squareCount; i++) {
			// Two triangles per quad, 0-1-2 and 1-3-2, use the corner order above.
			indices[indicesIndex + 0] = (short)(vertexId + 0);
			indices[indicesIndex + 1] = (short)(vertexId + 1);
			indices[indicesIndex + 2] = (short)(vertexId + 2);
			indices[indicesIndex + 3] = (short)(vertexId + 1);
			indices[indicesIndex + 4] = (short)(vertexId + 3);
			indices[indicesIndex + 5] = (short)(vertexId + 2);
			indicesIndex += INDEX_COUNT_PER_QUAD;
			vertexId += QUAD_VERTEX_COUNT;
		}

		ByteOrder byteOrder = ByteOrder.nativeOrder();
		if (this.myVertexBuffer == null) {
			this.myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(byteOrder).asFloatBuffer();
		} else {
			((Buffer) this.myVertexBuffer).position(0);
			// A direct buffer cannot grow, so the old contents are copied out, a larger buffer is
			// allocated, and the old data is written back before the new vertices are appended.
			int startIndex = this.myVertexBuffer.capacity();
			float[] verticesSrc = new float[startIndex];
			((Buffer) this.myVertexBuffer).position(0);
			this.myVertexBuffer.get(verticesSrc);
			this.myVertexBuffer = ByteBuffer.allocateDirect((startIndex + vertices.length) * 4).order(byteOrder).asFloatBuffer();
			((Buffer) this.myVertexBuffer).position(0);
			this.myVertexBuffer.put(verticesSrc);
		}
		this.myVertexBuffer.put(vertices);
		((Buffer) this.myVertexBuffer).position(0);
		if (this.myIndexBuffer == null) {
			this.myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(byteOrder).asShortBuffer();
		} else {
			((Buffer) this.myIndexBuffer).position(0);
			int startIndex = this.myIndexBuffer.capacity();
			short[] indicesSrc = new short[startIndex];
			((Buffer) this.myIndexBuffer).position(0);
			this.myIndexBuffer.get(indicesSrc);
			this.myIndexBuffer = ByteBuffer.allocateDirect((startIndex + indices.length) * 2).order(byteOrder).asShortBuffer();
			((Buffer) this.myIndexBuffer).position(0);
			this.myIndexBuffer.put(indicesSrc);
		}

		this.myIndexBuffer.put(indices);
		((Buffer) this.myIndexBuffer).position(0);
		this.myFilledHeight += height;
	}

	@Override
	protected void doDispose() {
		// The pending validation is cancelled first, so it cannot run updateVertices after
		// disposal.
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		myTexture = null;

		super.doDispose();
	}

	@Override
	public void doInit() {
		createProgramAndUpload();

		// Schedules the first vertex build now that the program exists.
		invalidate();
	}

	@Override
	public void doRender(float[] matrix) {
		// Nothing is drawn until the first validation has produced both buffers.
		if (myVertexBuffer == null || myIndexBuffer == null)
			return;

		if (!bindBaseTexture(myTexture, 1, 0))
			return;

		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		int stride = 4 * VERTEX_LENGTH;
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glEnableVertexAttribArray(myParticlePeriodId);
		GLES20.glEnableVertexAttribArray(myParticleAlphaId);
		// Each attribute shares one interleaved buffer; position(n) offsets its start by n floats,
		// and the stride is 28 bytes per vertex.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(2));
		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(4));
		GLES20.glVertexAttribPointer(myParticlePeriodId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(5));
		GLES20.glVertexAttribPointer(myParticleAlphaId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(6));
		// shader time in milliseconds, wrapped every hour
		long constantTime = (long) (System.currentTimeMillis() / (double)DebugLog.logScale) % (60 * 60 * 1000);
		GLES20.glUniform1f(myConstantTimeUniform, constantTime);
		// 1000 ms is the uBlinkPeriod used by the shader's dip.
		GLES20.glUniform1f(myConstantBlinkPeriodUniform, 1000);
		GLES20.glUniform1f(myConstantAlphaUniform, myAlpha);
		// The index buffer is rebuilt exactly to size, so its capacity is the full index count.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glDisableVertexAttribArray(myParticlePeriodId);
		GLES20.glDisableVertexAttribArray(myParticleAlphaId);
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	@Override
	public void setAlpha (float value) {
		// Read only as a uniform at draw time, so no rebuild is needed.
		myAlpha = value;
	}

	public void setDensity(float value) {
		if (myDensity == value)
			return;

		myDensity = value;
		invalidate();
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value)
			return;

		myIsEnabled = value;

		invalidate();
	}

	public void setSize(int width, int height) {
		if (this.myWidth == width && this.myHeight == height)
			return;

		// A width change discards all stars, while a height change alone just schedules the append
		// or no-op described in updateVertices.
		if (this.myWidth != width) {
			this.myWidth = width;
			totalInvalidate();
		}
		this.myHeight = height;
		invalidate();
	}

	public void setTexture(Texture texture) {
		if (this.myTexture == texture)
			return;

		this.myTexture = texture;
		totalInvalidate();
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value)
			return;

		super.setVisible(value);
		// The validation task returns early while hidden, so showing the sheet schedules it again.
		if (value)
			invalidate();
	}


}
