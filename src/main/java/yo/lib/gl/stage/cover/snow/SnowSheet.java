/*
 * Draws falling snow or hail as one batch of textured quads, with all motion computed in the
 * vertex shader. Setters record density, mode, size, visibility and enabled state and call
 * invalidate(). That drops the CPU-side buffers and schedules the validate task to rebuild them;
 * rendering skips frames until the buffers exist. Each frame doRender advances a scaled clock and
 * turns wind plus a fixed fall speed into a rotation and a speed. It then passes their product as
 * one uniform, so each particle moves by its own phase and speed attributes. doInit must run
 * before rendering, since it builds the shader program and looks up its locations.
 */
package yo.lib.gl.stage.cover.snow;

import android.opengl.GLES20;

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
import rs.lib.util.CommonUtils;

public class SnowSheet extends GlDisplayObject {
	private static final int INDEX_COUNT_PER_QUAD = 6;
	/**
	 * Upper bound of the particle edge in pixels before dpi and particleScale; 2 is subtracted to
	 * form the random size range and added back afterwards.
	 */
	private static final int PARTICLE_SIZE = 8;
	private static final int PARTICLE_TILE_COUNT = 16;
	private static final int PIXELS_PER_METER = 40;
	private static final int QUAD_VERTEX_COUNT = 4;
	/**
	 * Floats per vertex: position x,y, texture u,v, then phase, speed and fall range for
	 * aVertexData; 7 floats give the 28-byte stride used in doRender.
	 */
	private static final int VERTEX_LENGTH = 7;
	private static final String fsSource = "precision mediump float;varying vec2 vTexCoord;uniform sampler2D uTexture;uniform vec4 uColor;void main(void) {    gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;}";
	/**
	 * Each particle moves along y by frac(uConstant * speed + phase) times its fall range, shifted
	 * by half the range, so it wraps back to the start once it has covered a full range.
	 */
	private static final String vsSource = "attribute vec2 aVertexPosition;attribute vec2 aTexCoord;attribute vec3 aVertexData;uniform mat4 uMVMatrix;uniform float uConstant;varying vec2 vTexCoord;void main(void) {    float x = uConstant * aVertexData.y + aVertexData.x;    float y = aVertexPosition.y + (x - floor(x)) * aVertexData.z - aVertexData.z / 2.0;    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1.0, 1.0);    vTexCoord = aTexCoord;}";
	private int myColorVectorUniform;
	private int myConstantUniform;
	private ShortBuffer myIndexBuffer;
	/**
	 * Diagonal of the laid-out size, used as both width and height of the particle field so the
	 * field still covers the view after the sheet is rotated.
	 */
	private int myLength;
	private int myMatrixUniform;
	private int myShader;
	private int myTexCoordId;
	private FloatBuffer myVertexBuffer;
	private int myVertexDataId;
	private int myVertexPositionId;
	/**
	 * Rebuilds the buffers only while enabled and visible; otherwise they stay null and nothing
	 * draws until a later invalidate schedules the task again.
	 */
	private final Task2 validate = new Task2() {
		@Override
		public void run() {
			if (SnowSheet.this.myIsEnabled && SnowSheet.this.isVisible()) {
				SnowSheet.this.totalUpdateVertices();
			}
		}
	};
	public float particleScale = 1.0f;
	private final float[] myColorVector = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
	private float myDensity = 1.0f;
	private float myWindSpeedMs = 0.0f;
	private String myMode = "snow";
	/**
	 * Ratio to a 160 dpi baseline; at 320 dpi it is 2.
	 */
	private float myDpiScale = 1.0f;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	/**
	 * myPrevTime is the last frame's scaled clock reading; myTime adds up the milliseconds counted
	 * between frames.
	 */
	private long myPrevTime = 0;
	private long myTime = 0;
	/**
	 * Subtracted from myTime * speed so that a speed change keeps the shader input continuous.
	 */
	private float myXCorrection = 0.0f;
	private float myLastSpeedPps = 0.0f;
	private ScheduledTask myValidateAction;
	private final Texture myTexture;

	public SnowSheet(Texture texture) {
		// Time is divided by DebugLog.logScale so animation speed follows the debug time scale.
		// doRender uses the same formula.
		myPrevTime = (long) ((double) System.currentTimeMillis() / (double) DebugLog.logScale);
		myValidateAction = new ScheduledTask(this.validate, "SnowSheet");
		myTexture = texture;
		myDpiScale = DeviceProfile.dpi / 160.0f;
	}

	private void createProgramAndUpload() {
		int vs = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
		int fs = ShaderCompiler.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myVertexDataId = GLES20.glGetAttribLocation(myShader, "aVertexData");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantUniform = GLES20.glGetUniformLocation(myShader, "uConstant");
		myColorVectorUniform = GLES20.glGetUniformLocation(myShader, "uColor");
	}

	/**
	 * Nulling the buffers makes doRender skip drawing until the scheduled validate task rebuilds
	 * them.
	 */
	private void invalidate() {
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.resume();
	}

	private void totalUpdateVertices() {
		int length = myLength;
		if (length == 0) {
			return;
		}
		if (myVertexBuffer != null && myIndexBuffer != null) {
			return;
		}
		float width = length;
		float height = length;
		float dpiScale = myDpiScale;
		// particle count grows with the covered area and the density, shrinks with the screen density
		int particleCount = (int) Math.ceil((double) (width * height) * 0.005d * (double) myDensity / (double) (dpiScale * dpiScale));
		Math.ceil(PARTICLE_SIZE);
		// Example: a 600x800 view gives length 1000, so at density 1 and dpiScale 1 there are 5000
		// particles and 140000 floats; at dpiScale 2 there are only 1250.
		int elementCount = particleCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH;
		float[] vertexArray = new float[elementCount];
		int i = 0;
		for (int k = 0; k < particleCount; k++) {
			// One random value picks the texture tile, size and speed together, so larger
			// particles use later tiles and fall faster. Example: rnd 0.5 gives tile u 0.5, size 6
			// * 0.625 + 2 = 5.75 pixels at scale 1, and speed factor 0.45.
			float rnd = (float) Math.random();
			float u = (float) Math.floor(rnd * 16.0f) / 16.0f;
			float sizeRange = (float) (Math.ceil(PARTICLE_SIZE) - 2.0d);
			float particleSize = sizeRange * (0.75f * rnd + 0.25f) * myDpiScale * particleScale + 2.0f;
			float fallRange = height + particleSize;
			float speedFactor = (0.1f + (0.7f * rnd));
			// Multiplied by the speed uniform (myTime in ms times pixels per second), this gives
			// how many fall ranges the particle has covered, moving at speedFactor times the sheet
			// speed.
			float speed = 1.0f / ((1000.0f * fallRange) / speedFactor);
			float phase = (float) Math.random();
			float uLength = 0.0625f;
			float u2 = uLength + u;
			// x spans -width/2 to width/2, centred on the sheet's origin.
			float x = (float) Math.random() * width - width / 2.0f;
			// each particle is a quad of 4 vertices: position (2), tex coord (2), phase, speed, fall range
			vertexArray[i + 0] = x;
			vertexArray[i + 1] = 0.0f;
			vertexArray[i + 2] = u;
			vertexArray[i + 3] = 0.0f;
			vertexArray[i + 4] = phase;
			vertexArray[i + 5] = speed;
			vertexArray[i + 6] = fallRange;
			i += VERTEX_LENGTH;
			float x2 = x + particleSize;
			vertexArray[i + 0] = x2;
			vertexArray[i + 1] = 0.0f;
			vertexArray[i + 2] = u2;
			vertexArray[i + 3] = 0.0f;
			vertexArray[i + 4] = phase;
			vertexArray[i + 5] = speed;
			vertexArray[i + 6] = fallRange;
			i += VERTEX_LENGTH;
			float size = particleSize + 0.0f;
			vertexArray[i + 0] = x;
			vertexArray[i + 1] = size;
			vertexArray[i + 2] = u;
			vertexArray[i + 3] = 1.0f;
			vertexArray[i + 4] = phase;
			vertexArray[i + 5] = speed;
			vertexArray[i + 6] = fallRange;
			i += VERTEX_LENGTH;
			vertexArray[i + 0] = x2;
			vertexArray[i + 1] = size;
			vertexArray[i + 2] = u2;
			vertexArray[i + 3] = 1.0f;
			vertexArray[i + 4] = phase;
			vertexArray[i + 5] = speed;
			vertexArray[i + 6] = fallRange;
			i += VERTEX_LENGTH;
		}
		int indexCount = particleCount * INDEX_COUNT_PER_QUAD;
		short[] indexArray = new short[indexCount];
		int j = 0;
		int vertexIndex = 0;
		// two triangles per quad
		for (int k = 0; k < particleCount; k++) {
			indexArray[j + 0] = (short) (vertexIndex + 0);
			indexArray[j + 1] = (short) (vertexIndex + 1);
			indexArray[j + 2] = (short) (vertexIndex + 2);
			indexArray[j + 3] = (short) (vertexIndex + 1);
			indexArray[j + 4] = (short) (vertexIndex + 3);
			indexArray[j + 5] = (short) (vertexIndex + 2);
			j += INDEX_COUNT_PER_QUAD;
			vertexIndex = (short) (vertexIndex + QUAD_VERTEX_COUNT);
		}
		// GLES20 reads client-side arrays from native memory at draw time, so direct buffers in
		// native byte order are required.
		ByteOrder byteOrder = ByteOrder.nativeOrder();
		myIndexBuffer = ByteBuffer.allocateDirect(indexArray.length * 2).order(byteOrder).asShortBuffer();
		myIndexBuffer.put(indexArray);
		myIndexBuffer.position(0);
		myVertexBuffer = ByteBuffer.allocateDirect(vertexArray.length * 4).order(byteOrder).asFloatBuffer();
		myVertexBuffer.put(vertexArray);
		myVertexBuffer.position(0);
	}

	@Override
	protected void doDispose() {
		// setEnabled(false) calls invalidate(), which resumes the task, so the cancel has to
		// follow it.
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doInit() {
		createProgramAndUpload();
		invalidate();
	}

	@Override
	public void doRender(float[] matrix) {
		if (myVertexBuffer == null || myIndexBuffer == null) {
			return;
		}
		// The frame is skipped while the texture can't be bound.
		if (!bindBaseTexture(myTexture, 1, 0)) {
			return;
		}
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Horizontal speed is the wind in m/s at 40 pixels per metre, the PIXELS_PER_METER value,
		// scaled by dpi; vertical speed is a fixed 112 pixels per second at dpiScale 1.
		float fallingSpeedPx = (40.0f * this.myWindSpeedMs) * this.myDpiScale;
		float fallingSpeedPy = this.myDpiScale * 112.0f;
		float speed = (float) Math.sqrt((double) ((fallingSpeedPx * fallingSpeedPx) + (fallingSpeedPy * fallingSpeedPy)));
		// Rotating the whole sheet tilts the fall along the combined vector. Example: wind 2.8 m/s
		// at dpiScale 1 gives 112 px each way, a rotation of -π/4 and a speed of about 158.4.
		setRotation((float) Math.atan2(-fallingSpeedPx, fallingSpeedPy));
		long currentTime = (long) ((double) System.currentTimeMillis() / (double) DebugLog.logScale);
		// While not playing, currentTime is pinned to myPrevTime, so dt is 0 and the particles
		// hold still.
		if (!this.myIsPlay) {
			currentTime = this.myPrevTime;
		}
		int dtMillis = (int) (currentTime - this.myPrevTime);
		this.myPrevTime = currentTime;
		this.myTime += (long) dtMillis;
		float lastSpeedPps = this.myLastSpeedPps;
		if (lastSpeedPps != speed) {
			this.myLastSpeedPps = speed;
			// keep particle positions continuous when the speed changes
			this.myXCorrection += ((float) this.myTime) * (speed - lastSpeedPps);
		}
		// Example: at myTime 1000, a speed change from 100 to 150 adds 50000 to the correction, so
		// the uniform is 100000 both before and after the change.
		GLES20.glUniform1f(this.myConstantUniform, (((float) this.myTime) * speed) - this.myXCorrection);
		GLES20.glUniform4f(this.myColorVectorUniform, this.myColorVector[0], this.myColorVector[1], this.myColorVector[2], this.myColorVector[3]);
		GLES20.glEnableVertexAttribArray(this.myVertexPositionId);
		GLES20.glEnableVertexAttribArray(this.myTexCoordId);
		GLES20.glEnableVertexAttribArray(this.myVertexDataId);
		this.myVertexBuffer.position(0);
		// All three attributes read the same interleaved buffer with a 28-byte stride; the buffer
		// position in floats sets where each starts: 0 for position, 2 for texture, 4 for the
		// three data values.
		GLES20.glVertexAttribPointer(this.myVertexPositionId, 2, GLES20.GL_FLOAT, false, 28, this.myVertexBuffer);
		this.myVertexBuffer.position(2);
		GLES20.glVertexAttribPointer(this.myTexCoordId, 2, GLES20.GL_FLOAT, false, 28, this.myVertexBuffer);
		this.myVertexBuffer.position(4);
		GLES20.glVertexAttribPointer(this.myVertexDataId, 3, GLES20.GL_FLOAT, false, 28, this.myVertexBuffer);
		// Draws the whole index buffer, six indices per particle.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.myIndexBuffer);
		GLES20.glDisableVertexAttribArray(this.myVertexPositionId);
		GLES20.glDisableVertexAttribArray(this.myTexCoordId);
		GLES20.glDisableVertexAttribArray(this.myVertexDataId);
	}

	public float[] getColorVector() {
		return this.myColorVector;
	}

	public boolean getEnabled() {
		return this.myIsEnabled;
	}

	/**
	 * These setters return early on an unchanged value, so repeated update() calls from SnowBox
	 * don't rebuild the particles.
	 */
	public void setDensity(float density) {
		if (this.myDensity == density) {
			return;
		}
		this.myDensity = density;
		invalidate();
	}

	public void setEnabled(boolean value) {
		if (this.myIsEnabled == value) {
			return;
		}
		this.myIsEnabled = value;
		invalidate();
	}

	public void setMode(String mode) {
		if (CommonUtils.safeEquals(this.myMode, mode)) {
			return;
		}
		this.myMode = mode;
		invalidate();
	}

	/**
	 * Play state is only read by doRender, so changing it doesn't invalidate the buffers.
	 */
	public void setPlay(boolean play) {
		if (this.myIsPlay == play) {
			return;
		}
		this.myIsPlay = play;
	}

	public void setSize(int width, int height) {
		// Example: 600x800 gives 1000; a resize that keeps the same diagonal keeps the existing
		// particles.
		int length = (int) Math.sqrt((double) ((width * width) + (height * height)));
		if (this.myLength == length) {
			return;
		}
		this.myLength = length;
		invalidate();
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) {
			return;
		}
		super.setVisible(value);
		// Only showing invalidates; hiding leaves the buffers as they are.
		if (value) {
			invalidate();
		}
	}

	/**
	 * Read each frame by doRender, so no rebuild is needed.
	 */
	public void setWindSpeedMs(float value) {
		if (this.myWindSpeedMs == value) {
			return;
		}
		this.myWindSpeedMs = value;
	}
}
