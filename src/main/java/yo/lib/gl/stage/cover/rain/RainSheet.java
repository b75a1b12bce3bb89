/*
 * Draws a sheet of falling rain as one batch of textured quads whose motion runs in the vertex
 * shader, so the CPU builds the geometry once and afterwards only updates two uniforms per frame.
 * Size, density and screen density decide how many drops there are; changing size or density drops
 * the buffers and schedules the validate task, which rebuilds them through totalUpdateVertices
 * while the sheet is enabled and visible. doInit must run first, since it links the program and
 * reads the attribute and uniform locations that doRender uses. Each frame doRender turns wind and
 * fall speed into the sheet's rotation and into a time-based phase value that slides every drop
 * along its own loop.
 */
package yo.lib.gl.stage.cover.rain;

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

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.display.Point2;

public class RainSheet extends GlDisplayObject {
	private static final int VERTEX_LENGTH = 8; //2+2+4;
	private final static float DROP_SPEED = 13;
	private final static int PARTICLE_TILE_COUNT = 1;
	private static final float PIXELS_PER_METER = 70;
	private final static int QUAD_VERTEX_COUNT = 4;
	private static final int PARTICLE_WIDTH = 5;
	private static final int PARTICLE_HEIGHT = 70;
	/**
	 * Rebuild step run by the scheduled task; it is skipped while disabled or hidden, so buffers
	 * dropped in that state stay null and doRender draws nothing until setEnabled(true) or
	 * setVisible(true) schedules it again.
	 */
	private final Task2 validate = new Task2() {
		@Override
		public void run() {
			if (myIsEnabled &&  isVisible()) {
				totalUpdateVertices();
			}
		}
	};
	private final Texture myTexture;
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;

	private float myDpiScale = 1;
	/**
	 * Side of the square particle area, set from the view diagonal by setSize; zero means no
	 * buffers are built.
	 */
	private int myLength = 0;
	private float myDensity = 1;
	private float myWindSpeedMs = 0;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	/**
	 * Accumulated animation time in units of System.currentTimeMillis divided by
	 * DebugLog.logScale; it only grows while playing.
	 */
	private long myTime = 0;
	private long myPrevTime = 0;
	/**
	 * Subtracted from myTime times speed so the phase stays continuous when the speed changes; see
	 * doRender.
	 */
	private float myXCorrection = 0;
	private float myLastSpeedPps = 0;

	/**
	 * Each vertex is shifted vertically by fract(uData * aPeriod + aOrtOffset) * aDeltaY - aDeltaY
	 * / 2, so a drop sweeps from -aDeltaY/2 to +aDeltaY/2 around its base position and then jumps
	 * back; aOrtOffset staggers the drops so they do not move in step.
	 */
	private static final String vsSource =
		"attribute vec2 aVertexPosition;" +
		"attribute vec2 aTexCoord;" +
  		"attribute float aOrtOffset;" +
  		"attribute float aPeriod;" +
  		"attribute float aDeltaY;" +
  		"attribute float aAlpha;" +
  		"varying float vAlpha;" +
  		"uniform float uData;" +
		"uniform mat4 uMVMatrix;" +
		"varying vec2 vTexCoord;" +

		"void main() {" +
		"    float k = uData * aPeriod + aOrtOffset;" +
		"    float y = aVertexPosition.y + fract(k) * aDeltaY - aDeltaY / 2.0;" +
		"    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1, 1);" +
		"    vTexCoord = aTexCoord;" +
		"    vAlpha = aAlpha;" +
		"}";

	/**
	 * Fragment colour is the texture scaled by the sheet alpha times the per-vertex alpha, which
	 * is interpolated along the quad.
	 */
	private static final String fsSource =
		"precision mediump float;" +
		"varying vec2 vTexCoord;" +
		"uniform sampler2D uTexture;" +
		"uniform float uAlpha;" +
		"varying float vAlpha;" +
		"void main() {" +
  		"    gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(vec3(1, 1, 1), uAlpha * vAlpha);" +
    	"}";

	private int myShader = 0;

	private int myVertexPositionId;
	private int myTexCoordId;
	private int myOrtOffsetId;
	private int myPeriodId;
	private int myDeltaYId;
	private int myAlphaId;

	private int myDataUniform;
	private int myAlphaUniform;
	private int myMatrixUniform;
	private ScheduledTask myValidateAction = new ScheduledTask(validate, "RainSheet");

	public RainSheet (Texture texture) {
		myTexture = texture;
		myDpiScale = DeviceProfile.dpi / 160f;
	}

	/**
	 * Compiles and links the program, leaves it bound and caches the locations used by doRender.
	 */
	private void createProgramAndUpload () {
		int vs = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
      	int fs = ShaderCompiler.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);
		
		myShader = GLES20.glCreateProgram();
      	GLES20.glAttachShader(myShader, vs);
      	GLES20.glAttachShader(myShader, fs);
      	GLES20.glLinkProgram(myShader);
      	GLES20.glUseProgram(myShader);

      	myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
      	myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
      	myOrtOffsetId = GLES20.glGetAttribLocation(myShader, "aOrtOffset");;
      	myPeriodId = GLES20.glGetAttribLocation(myShader, "aPeriod");;
      	myDeltaYId = GLES20.glGetAttribLocation(myShader, "aDeltaY");;
      	myAlphaId = GLES20.glGetAttribLocation(myShader, "aAlpha");;
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
      	myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
      	myAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}

	private void invalidate () {
		myValidateAction.resume();
	}

	/**
	 * Nulling the buffers is what makes the next validate actually rebuild, since
	 * totalUpdateVertices returns early while both exist.
	 */
	private void invalidateBuffers () {
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.resume();
	}

	private void totalUpdateVertices () {
		if (myLength == 0) return;
		if (myVertexBuffer != null && myIndexBuffer != null) return;

		long t = System.currentTimeMillis();
		float r = DebugLog.logScale;

		float width = myLength;
		float height = myLength;
		// The count grows with area and density and shrinks with the square of the DPI scale;
		// length 1000, density 1 and DPI scale 2 give ceil(1000*1000*0.006) = 6000, divided by 4
		// is 1500 drops.
		double N = Math.ceil(width * height * 0.001f * 3 * 2 * myDensity);
		N /= myDpiScale * myDpiScale;
		int n = (int)N;
		// Above 50000 the count is reported with its inputs and clamped, which bounds the arrays
		// to 50000*32 floats and 300000 indices.
		if (n > 50000) {
			Crashlytics.setFloat("width", width);
			Crashlytics.setFloat("height", height);
			Crashlytics.setFloat("myDpiScale", myDpiScale);
			Crashlytics.setFloat("myDensity", myDensity);
			Crashlytics.setInt("n", n);
            Crashlytics.recordException(new IllegalStateException("Too many rain particles"));
			n = 50000;
		}

		float dropWidth = PARTICLE_WIDTH * myDpiScale;
		float dropLength = PARTICLE_HEIGHT * myDpiScale;
		
		// Drop size here and the speeds in doRender are both divided by 3, keeping the drawn drops
		// and their motion on the same scale.
		dropWidth /= 3;
		dropLength /= 3;

		Point2 leftTop = new Point2(-dropWidth / 2, 0);
		Point2 rightTop = new Point2(dropWidth / 2, 0);
		Point2 leftBottom = new Point2(-dropWidth / 2, dropLength);
		Point2 rightBottom = new Point2(dropWidth / 2, dropLength);

		float w = dropWidth * PARTICLE_TILE_COUNT;
		int w2 = (int)w;
		// U ends at the integer drop width over its next power of two; with DPI scale 2 the width
		// is 3.33, truncated to 3, rounded up to 4, giving 0.75.
		float texMaxU = w2 / (float)getNextPowerOfTwo(w2) / PARTICLE_TILE_COUNT;
		float texMinU = 0;
		float texMinV = 0;
		float texMaxV = 1;

		try {
			float[] vertices = new float[n * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
			int curVertex = 0;

			int i = 0;
			while(i < n) {
				float u1, u2, v1, v2;
				u1 = texMinU;
				u2 = u1 + (texMaxU - texMinU) / PARTICLE_TILE_COUNT;
				v1 = texMinV;
				v2 = texMaxV;

				// delta in [2, 4) sets each drop's speed: period times deltaY equals delta/1000,
				// so a drop moves delta/1000 units per unit of uData and the fastest moves up to
				// twice as fast as the slowest.
				float delta = (float)Math.random() * 2 + 2;
				float x = (float) (Math.random() * width - width / 2);
				// The loop span is the area height plus one drop length.
				float y = height + dropLength;

				float ortOffset = (float)Math.random();
				float period = 1 / (1000 * y / delta);
				float alpha = (float) (0.75f + Math.random() * 0.25f);

				float deltaY = y;

				// Vertex layout, 8 floats each: x, y, u, v, ortOffset, period, deltaY, alpha; the
				// two top vertices get half the alpha, so each drop fades toward its top end.
				vertices[curVertex++] = leftTop.x + x;
				vertices[curVertex++] = leftTop.y + 0;
				vertices[curVertex++] = u1;
				vertices[curVertex++] = v1;

				vertices[curVertex++] = ortOffset;
				vertices[curVertex++] = period;
				vertices[curVertex++] = deltaY;
				vertices[curVertex++] = 0.5f * alpha;

				vertices[curVertex++] = rightTop.x + x;
				vertices[curVertex++] = rightTop.y + 0;
				vertices[curVertex++] = u2;
				vertices[curVertex++] = v1;
				vertices[curVertex++] = ortOffset;
				vertices[curVertex++] = period;
				vertices[curVertex++] = deltaY;
				vertices[curVertex++] = 0.5f * alpha;

				vertices[curVertex++] = leftBottom.x + x;
				vertices[curVertex++] = leftBottom.y + 0;
				vertices[curVertex++] = u1;
				vertices[curVertex++] = v2;
				vertices[curVertex++] = ortOffset;
				vertices[curVertex++] = period;
				vertices[curVertex++] = deltaY;
				vertices[curVertex++] = alpha;

				vertices[curVertex++] = rightBottom.x + x;
				vertices[curVertex++] = rightBottom.y + 0;
				vertices[curVertex++] = u2;
				vertices[curVertex++] = v2;
				vertices[curVertex++] = ortOffset;
				vertices[curVertex++] = period;
				vertices[curVertex++] = deltaY;
				vertices[curVertex++] = alpha;
				i++;
			}

			// Two triangles per quad share the v2-v3 diagonal; totalVertices is a short, so it
			// wraps as described in doRender and each index is read as unsigned.
			short[] indices = new short[3*2*n];
			/*
	        v1_________v2
	         |        |
	         |        |
	         |        |
	        v3---------v4
	         */
	        int curIndex = 0;
	        short totalVertices = 0;
	        i = 0;
	        while(i < n)
	        {
	            //v1,v2,v3: t1
	            indices[curIndex + 0] = (short)(totalVertices + 0);
	            indices[curIndex + 1] = (short)(totalVertices + 1);
	            indices[curIndex + 2] = (short)(totalVertices + 2);
	            curIndex += 3;

	            //v2,v4,v3: t2
	            indices[curIndex + 0] = (short)(totalVertices + 1);
	            indices[curIndex + 1] = (short)(totalVertices + 3);
	            indices[curIndex + 2] = (short)(totalVertices + 2);
	            curIndex += 3;

	            totalVertices += QUAD_VERTEX_COUNT;
	            i++;
	        }

			// GLES20 reads client-side arrays only from direct buffers in native byte order;
			// positions are reset to 0 so drawing starts at the first element.
			ByteOrder bo = ByteOrder.nativeOrder();
			myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(bo).asShortBuffer();
			myIndexBuffer.put(indices);
			((Buffer) myIndexBuffer).position(0);

			myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(bo).asFloatBuffer();
			myVertexBuffer.put(vertices);
			((Buffer) myVertexBuffer).position(0);
		}
		catch (OutOfMemoryError e) {
            // Records the attempted count before rethrowing, so out-of-memory reports show which
            // size failed.
            Crashlytics.setLong("n", n);
			throw e;
		}
	}

	/**
	 * Disables first so a pending validate will not rebuild, then cancels and releases the task
	 * before the base class disposes.
	 */
	@Override
	protected void doDispose () {
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}
	
	/**
	 * Starts the frame clock from now so the first frame's delta is small, compiles the program,
	 * then schedules the buffer build.
	 */
	@Override
	public void doInit () {
		double ms = (double)System.currentTimeMillis() / DebugLog.logScale;
		myPrevTime = (long)ms;
		createProgramAndUpload();
		invalidateBuffers();
	}
	
	/**
	 * Returns early while hidden, before buffers exist, or when the texture fails to bind.
	 */
	@Override
	public void doRender (float[] mvpMatrix) {
		if (!isVisible()) return;
		if (myVertexBuffer == null || myIndexBuffer == null) {
			return;
		}

		if (!bindBaseTexture(myTexture, 1, 0)) return;

		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, mvpMatrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float speedX = myWindSpeedMs * PIXELS_PER_METER;
		speedX = speedX * myDpiScale;
		float speedY = DROP_SPEED * PIXELS_PER_METER;
		speedY = speedY * myDpiScale;
		speedX = speedX / 3;
		speedY = speedY / 3;
		float departedSpeed = (float)Math.sqrt((speedX*speedX + speedY*speedY));
		// Rotates the whole sheet so drops fall along the combined wind and fall velocity; with no
		// wind the angle is 0.
		setRotation((float) Math.atan2(-speedX, speedY));

		double ms = (double)System.currentTimeMillis() / DebugLog.logScale;
		long curTime = (long) ms;
		// When paused, curTime equals myPrevTime, so deltaTime is 0 and the drops are drawn
		// frozen.
		if (!myIsPlay) {
			curTime = myPrevTime;
		}
		int deltaTime = (int)(curTime - myPrevTime);
		myPrevTime = curTime;
		if (myTime < 0) myTime = 0;//overflow
		myTime += deltaTime;
		// Past this bound the clock restarts at 0, which moves every drop to a new phase.
		if (myTime > 268435455) myTime = 0;
		// keep the drops in place when the speed changes
		float lastSpeedPps = myLastSpeedPps;
		// Example: myTime 1000, speed 300 changing to 400, correction 0 becomes 100000, so uData
		// stays 400000 - 100000 = 300000, the same as with the old speed.
		if (lastSpeedPps != departedSpeed) {
			myLastSpeedPps = departedSpeed;
			myXCorrection += myTime * (departedSpeed - lastSpeedPps);
		}
		GLES20.glUniform1f(myDataUniform, myTime * departedSpeed - myXCorrection);
		GLES20.glUniform1f(myAlphaUniform, getAlpha());

		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myOrtOffsetId);
		GLES20.glEnableVertexAttribArray(myPeriodId);
		GLES20.glEnableVertexAttribArray(myDeltaYId);
		GLES20.glEnableVertexAttribArray(myAlphaId);

		// Stride is 32 bytes; the attribute offsets 0, 2, 4, 5, 6 and 7 are in floats, because
		// FloatBuffer.position counts elements.
		int stride = VERTEX_LENGTH * 4;
		// Indices are 16-bit and restart at 0 every 65536 vertices, so particles are drawn in
		// batches whose vertex pointers start at the batch's first vertex. 6 indices per particle.
		int quadsPerBatch = 65536 / QUAD_VERTEX_COUNT;
		// Six indices per quad; with the 50000 cap this is at most 4 batches of 16384 quads.
		int totalQuads = myIndexBuffer.capacity() / 6;
		for (int first = 0; first < totalQuads; first += quadsPerBatch) {
			// base is the float offset of the batch's first vertex, so index 0 within the batch
			// refers to it.
			int base = first * QUAD_VERTEX_COUNT * VERTEX_LENGTH;
			GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 0));
			GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 2));
			GLES20.glVertexAttribPointer(myOrtOffsetId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 4));
			GLES20.glVertexAttribPointer(myPeriodId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 5));
			GLES20.glVertexAttribPointer(myDeltaYId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 6));
			GLES20.glVertexAttribPointer(myAlphaId, 1, GLES20.GL_FLOAT, false, stride, ((Buffer) myVertexBuffer).position(base + 7));

			int count = Math.min(quadsPerBatch, totalQuads - first) * 6;
			((Buffer) myIndexBuffer).position(first * 6);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		}
		((Buffer) myIndexBuffer).position(0);

		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myOrtOffsetId);
		GLES20.glDisableVertexAttribArray(myPeriodId);
		GLES20.glDisableVertexAttribArray(myDeltaYId);
		GLES20.glDisableVertexAttribArray(myAlphaId);
	}
	
	public boolean getEnabled () {
		return myIsEnabled;
	}
	
	/**
	 * Rounds up to a power of two by spreading the highest set bit of v-1 into all lower bits and
	 * adding 1; 5 becomes 4, then 7, then 8, while 8 stays 8.
	 */
	private static int getNextPowerOfTwo (int v) {
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;
        return v;
    }
	
	public void setDensity (float value) {
		if (myDensity == value) return;
		myDensity = value;
		invalidateBuffers();
	}
	
	/**
	 * Disabling leaves built buffers in place; enabling schedules a validate that rebuilds only if
	 * they were dropped.
	 */
	public void setEnabled (boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		invalidate();
	}

	/**
	 * Only freezes or resumes the clock used in doRender; the buffers are untouched.
	 */
	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
	}
	
	/**
	 * The diagonal becomes the side of the square particle area; 300 by 400 gives 500.
	 */
	public void setSize (int w, int h) {
		int length = (int)Math.sqrt((double)(w*w + h*h));
		if (myLength == length) return;
		myLength = length;
		invalidateBuffers();
	}
	
	/**
	 * Only showing schedules a validate; hiding keeps the buffers.
	 */
	@Override
	public void setVisible (boolean value) {
		if(isVisible() == value) return;
		super.setVisible(value);
		if (value) {
			invalidate();
		}
	}

	/**
	 * Read each frame by doRender for the rotation and phase speed, so no rebuild is needed.
	 */
	public void setWindSpeedMs (float value) {
		if (myWindSpeedMs == value) return;
		myWindSpeedMs = value;
	}
}
