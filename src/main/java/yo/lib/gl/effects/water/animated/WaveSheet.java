/*
 * Draws a field of small animated wave sprites spread in perspective over a trapezoid of water,
 * and animates them on the GPU. doInit compiles the shader and schedules a rebuild. The scheduled
 * validate task then either regenerates every quad at random positions (totalUpdateWaves) or only
 * resizes the existing quads (updateVertexCoordinates); both write into the shared myVertices
 * array and copy it into direct buffers. doRender binds those buffers each frame and passes only
 * time, frame and color uniforms, so the per-frame animation needs no CPU geometry work. Setters
 * mark what is stale and resume the scheduled task instead of rebuilding at once.
 */
package yo.lib.gl.effects.water.animated;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import app.core.DebugLog;
import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;
import app.gl.Texture;

import rs.lib.mp.Task2;
import rs.lib.mp.deferred.ScheduledTask;
import rs.lib.mp.w.ColorMatrix;

public class WaveSheet extends GlDisplayObject {
	/**
	 * Floats per vertex are x, y, u, v, start phase and distance scale; the last is written only
	 * on the first vertex of each quad and is not bound to any attribute.
	 */
	private static final int VERTEX_LENGTH = 6;
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	/**
	 * The sprite texture holds FRAME_COUNT frames of FRAME_WIDTH by FRAME_HEIGHT pixels side by
	 * side, and the shader steps u across them.
	 */
	private static final int FRAME_COUNT = 40;
	private static final float FRAME_WIDTH = 40.f;
	private static final float FRAME_HEIGHT = 8.f;
	
	// Particle shader:
	private int myShader;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myParticleStartPhaseId;
	private int myMatrixUniform;
	// uniforms
	private int myConstantTimeUniform;
	private int myConstantFrameWidthUniform;
	private int myConstantFrameCountUniform;
	private int myConstantPeriodMsUniform;
	private int myConstantWaveShiftXDiameterUniform;
	private int myColorVectorUniform;	

	/**
	 * Each vertex picks its frame from its own phase-shifted time: with uPeriodMs 1000 and 40
	 * frames, a particle 250 ms into its cycle shows frame 10. index counts completed cycles, and
	 * fract(index * constant) turns it into a per-cycle x offset between 0 and
	 * uWaveShiftXDiameter, so a wave reappears at a shifted spot on each cycle.
	 */
	private String mySourceVS =
		"uniform float uTime;" +
		"uniform float uFrameWidth;" +
		"uniform float uFrameCount;" +
		"uniform float uPeriodMs;" +
		"uniform float uWaveShiftXDiameter;" +
		"attribute vec2 aVertexPosition;" +	// vertex's screen x and y in pixels
		"attribute vec2 aTexCoord;" +	// 0<x<1 and 0 < y < 1 according to wave's texture size
		"attribute float aParticleStartPhase;" +	// particle start phase
		"uniform mat4 uMVMatrix;" +
		"varying vec2 vTexCoord;" +
		"float particleTime;" +
		"float t;" +
		"float index;" +
		"float frameIndex;" +
		"float xShift;" +
		"void main(void) {" +
		"particleTime = uTime - aParticleStartPhase;" +
		"t = fract(particleTime / uPeriodMs);" +
		"index = floor(particleTime / uPeriodMs);" +
		"frameIndex = floor(t * uFrameCount);" +
		"vTexCoord.x = aTexCoord.x + frameIndex * uFrameWidth;" +
		"vTexCoord.y = aTexCoord.y;" +
		// random x shift
		"xShift = fract(index * 0.168072918392173) * uWaveShiftXDiameter;" +
		// vertex position
		"gl_Position = uMVMatrix * vec4(aVertexPosition.x + xShift, aVertexPosition.y, 1.0, 1.0);" +
		"}";

	/**
	 * Tints the current sprite frame by uColor, component by component.
	 */
	private String mySourceFS =
		"precision mediump float;" +
		"varying vec2 vTexCoord;" +
		"uniform sampler2D uTexture;" +
		"uniform vec4 uColor;" +
		"void main(void) {" +
		"gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;" +
		"}";
	
	// period of the wave in ms
	public float periodMs = 1000;
	/**
	 * Range of the per-cycle x offset the shader adds; totalUpdateWaves subtracts half of it so
	 * the offsets spread around the placed position.
	 */
	public float waveShiftXDiameter = 120;
	
	// Texture:
	private final Texture myTexture;
	private float myTextureWidth;
	private float myTextureHeight;

	// Geometry:
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	private float[] myVertices;
	
	/**
	 * ctVectorUpdated folds entries of this into myColorVector, so edits to it take effect only
	 * after that call.
	 */
	public float[] ctVector = ColorMatrix.identity();
	private float[] myColorVector = new float[] {1, 1, 1, 1};
	
	// perspective
	private float myFocalLength = 50f;
	/**
	 * Eye height, front and back depth and focal length feed the projection p = focalLength /
	 * (focalLength + z) in totalUpdateWaves.
	 */
	private float myEyeY = 80f;
	private float myFrontScreenWidth = 100f;
	/**
	 * Front and back widths are recomputed from myFrontScreenWidth on each full rebuild.
	 */
	private float myFrontWidth = 100f;
	private float myBackWidth = 0f;
	private float myFrontZ = 0f;
	private float myBackZ = 100f;

	private float myDensity = 0.001f;
	private float myAmplitude = 1f;
	private float myAmplitudeScale = 1f;
	private float myWaveIdentityScale = 1f;
	public boolean play = false;
	private long myPrevTime = 0; // last time value, kept while not playing
	
	private boolean myIsEnabled = true;
	
	/**
	 * Set by the setters and read by the validate task; a full rebuild takes precedence over the
	 * vertex-only update.
	 */
	private boolean myIsAllInvalid = false;
	private boolean myIsVertexCoordinatesInvalid = false;
	private boolean myIsInitialized = false;
	
	private Task2 validate = new Task2() {
		@Override
		public void run() {
			// While disabled or hidden the flags stay set, so the pending work runs when
			// setVisible or setEnabled resumes the task.
			if (!myIsEnabled || !isVisible()) return;
			if (myIsAllInvalid) totalUpdateWaves(); else if (myIsVertexCoordinatesInvalid) updateVertexCoordinates();
			myIsAllInvalid = false;
			myIsVertexCoordinatesInvalid = false;
		}
	};
	
	private ScheduledTask myValidateAction;
	
	public WaveSheet(Texture texture) {
		myTexture = texture;
		// Setters call resume on this so validate runs later rather than inside the setter.
		myValidateAction = new ScheduledTask(validate, "WaveSheet");
		double now = (double) System.currentTimeMillis();
		now /= DebugLog.logScale;
		// Seeds the frozen time so a sheet that never plays still has a defined time value.
		myPrevTime = (long)(now);
	}

	/**
	 * Must run on the GL thread with a current context; it leaves the program bound and caches the
	 * attribute and uniform locations that doRender uses.
	 */
	private void createProgramAndUpload() {
		// Setup dynamic particle shader program
		int vertexShader = ShaderCompiler.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		int fragmentShader = ShaderCompiler.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vertexShader);
		GLES20.glAttachShader(myShader, fragmentShader);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);

		// attributes
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		
		// uniforms
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantFrameWidthUniform = GLES20.glGetUniformLocation(myShader, "uFrameWidth");
		myConstantFrameCountUniform = GLES20.glGetUniformLocation(myShader, "uFrameCount");
		myConstantPeriodMsUniform = GLES20.glGetUniformLocation(myShader, "uPeriodMs");
		myConstantWaveShiftXDiameterUniform = GLES20.glGetUniformLocation(myShader, "uWaveShiftXDiameter");
		myColorVectorUniform = GLES20.glGetUniformLocation(myShader, "uColor");
	}

	/**
	 * Dropping both buffers makes doRender skip drawing until the scheduled rebuild has produced
	 * new ones.
	 */
	private void invalidateAll() {
		myIsAllInvalid = true;
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.resume();
	}

	/**
	 * Rebuilds every quad from scratch with new random positions and phases, then replaces both
	 * buffers. With the defaults (focal 50, front screen width 100, Z from 0 to 100, density
	 * 0.001) the front width is 100, the back width 300, and n = round(100 * 200 * 0.001) = 20
	 * quads.
	 */
	private void totalUpdateWaves() {
		float innerWidth;
		float innerHeight;

		myFrontWidth = (myFocalLength + myFrontZ)*myFrontScreenWidth/myFocalLength;
		myBackWidth = myFrontScreenWidth*(myFocalLength + myBackZ)/myFocalLength;

		float depth = (myBackZ - myFrontZ);

		float halfSpread = (myBackWidth - myFrontWidth)/2f;
		float k = halfSpread/depth;

		int n = Math.round((myBackZ-myFrontZ)*(myBackWidth-myFrontWidth)*myDensity);
		// With no quads, the buffers stay null from invalidateAll and nothing is drawn.
		if (n == 0) {
			DebugLog.logSevere("WaveSheet, n=0");
			return;
		}
		
		// Size of one frame in texture coordinates; doRender passes the same u value as
		// uFrameWidth to step between frames.
		innerWidth = FRAME_WIDTH/myTexture.getWidth();
		innerHeight = FRAME_HEIGHT/myTexture.getHeight();
		myTextureWidth = FRAME_WIDTH;
		myTextureHeight = FRAME_HEIGHT;
		
		// up shift
		float up = myEyeY*(1f - myFocalLength/(myFocalLength+myFrontZ));
		
	    // up is zero when myFrontZ is 0; otherwise it lifts every quad so that py comes out as 0
	    // at the front edge. vertices holds four vertices of six floats for each quad.
	    float[] vertices = new float[n*QUAD_VERTEX_COUNT*VERTEX_LENGTH];

	    int vertexOffset = 0;
		for (int i=0; i<n; i++) {
			// Samples x over the mean width and z over the depth; points left of the slanted line
			// x = halfSpread - k*z are folded to the far side. Together the two branches cover, at
			// depth d from the front, x from -(frontWidth/2 + k*d) to frontWidth/2 + k*d, a
			// trapezoid that widens toward the back. With the defaults, x = 50 and z = 20 gives 50
			// < 80, so x becomes 100 at z = 80.
			float x = (float) (Math.random()*(myFrontWidth + myBackWidth)/2.0);
			float z = (float) (Math.random()*depth);
			float edgeShift = k*z;
			if (x < halfSpread - edgeShift) {
				x += myFrontWidth/2f;
				z = myBackZ - z;
			} else {
				x -= myBackWidth/2f;
				z = myFrontZ + z;
			}

			// Perspective scale is 1 at z = 0 and 1/3 at z = 100 with focal length 50, and it
			// shrinks both position and sprite size. For p = 0.5 and eye height 80, py = -40 + up.
			float p = myFocalLength/(myFocalLength+z);
			float px = x*p - waveShiftXDiameter/2f;
			float py = -myEyeY*(1-p) + up;
			float sx = myAmplitudeScale*myWaveIdentityScale*p;
			float sy = sx;
			float w = myTextureWidth*sx;
			float h = myTextureHeight*sy;

			// The start phase lies in [0, 1000 * periodMs), so particles begin at different points
			// of their cycle.
			float phaseS = (float) (1000.0*(Math.random()*periodMs)); // start moment

	        // Corners are written as (px,py), (px+w,py), (px,py+h), (px+w,py+h); only this first
	        // vertex stores p in slot 5, which updateVertexCoordinates reads back.
	        vertices[vertexOffset + 0] = px; vertices[vertexOffset + 1] = py; vertices[vertexOffset + 2] = 0.0f; vertices[vertexOffset + 3] = 0.0f; vertices[vertexOffset + 4] = phaseS; vertices[vertexOffset + 5] = p; vertexOffset += 6;
	        vertices[vertexOffset + 0] = px + w; vertices[vertexOffset + 1] = py; vertices[vertexOffset + 2] = 0.0f + innerWidth; vertices[vertexOffset + 3] = 0.0f; vertices[vertexOffset + 4] = phaseS; vertexOffset += 6;
	        vertices[vertexOffset + 0] = px; vertices[vertexOffset + 1] = py + h; vertices[vertexOffset + 2] = 0.0f; vertices[vertexOffset + 3] = 0.0f + innerHeight; vertices[vertexOffset + 4] = phaseS; vertexOffset += 6;
	        vertices[vertexOffset + 0] = px + w; vertices[vertexOffset + 1] = py + h; vertices[vertexOffset + 2] = 0.0f + innerWidth; vertices[vertexOffset + 3] = 0.0f + innerHeight; vertices[vertexOffset + 4] = phaseS; vertexOffset += 6;
		}
		myVertices = vertices;
	    uploadVertices();

	    short[] indices = new short[n*INDEX_COUNT_PER_QUAD];
	    int indexOffset = 0;
		int managedVertexCount = 0;
		// Two triangles per quad, (0,1,2) and (1,3,2), match the corner order written above.
		for (int i=0; i < n; i++) {
			indices[indexOffset+0] = (short)(managedVertexCount + 0);
			indices[indexOffset+1] = (short)(managedVertexCount + 1);
			indices[indexOffset+2] = (short)(managedVertexCount + 2);
			indices[indexOffset+3] = (short)(managedVertexCount + 1);
			indices[indexOffset+4] = (short)(managedVertexCount + 3);
			indices[indexOffset+5] = (short)(managedVertexCount + 2);
			managedVertexCount += 4;
			indexOffset += 6;
		}

	    // Request a direct native ByteBuffer for the indice array
	    myIndexBuffer = ByteBuffer.allocateDirect(indices.length*2).order(ByteOrder.nativeOrder()).asShortBuffer();
	    myIndexBuffer.put(indices);
	    myIndexBuffer.position(0);
	}
	
	/**
	 * Resizes existing quads for a new amplitude without moving them or changing phases. It keeps
	 * each first vertex, rewrites the other three corners from p and the two scales, then uploads
	 * again.
	 */
	private void updateVertexCoordinates() {
		if (myVertices == null) {
			DebugLog.logSevere("WaveSheet.updateVertexCoordinates(), myVertices missing");
			return;
		}
		int vertexOffset = 0;
		// 24 floats per quad, four vertices of six floats each.
		int n = (int)(((float)myVertices.length)/(float)(24f));
		for (int i=0; i<n; i++) {
			float px = 0f + myVertices[vertexOffset + 0];
			float py = myVertices[vertexOffset + 1];
			float p = myVertices[vertexOffset + 5];
			vertexOffset += 6;
			DebugLog.logDebug("update, distanceScale=" + p);
			
			float sx = myAmplitudeScale*myWaveIdentityScale*p;
			float sy = sx;
			float w = myTextureWidth*sx;
			float h = myTextureHeight*sy;
			
			// At offsets 6, 12 and 18 after the first vertex: x of the second corner, y of the
			// third, and both x and y of the fourth.
			myVertices[vertexOffset + 0] = px + w; vertexOffset += 6;
			myVertices[vertexOffset + 1] = py + h; vertexOffset += 6;
			myVertices[vertexOffset + 0] = px + w; myVertices[vertexOffset + 1] = py + h; vertexOffset += 6;
		}
		
		if ((int)(((float)myVertices.length)/(float)6) == 0) return; // no vertices, nothing to draw anyway
			
	    uploadVertices();
	}
	
	/**
	 * Copies the whole myVertices array into a fresh direct buffer; later edits to myVertices need
	 * another call.
	 */
	private void uploadVertices() {
	    // Request a direct native ByteBuffer for the vertices array
	    myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    myVertexBuffer.put(myVertices);
	    myVertexBuffer.position(0);
	}

	/**
	 * Adds entries 4 to 6 of ctVector to entries 0 to 2 to form the RGB tint; alpha stays 1.
	 */
	public void ctVectorUpdated() {
		myColorVector[0] = ctVector[0] + ctVector[4];
		myColorVector[1] = ctVector[1] + ctVector[5];
		myColorVector[2] = ctVector[2] + ctVector[6];
	}
	
	public float getAmplitude() {
		return myAmplitude;
	}

	public float getBackZ() {
		return myBackZ;
	}
	
	public float getDensity() {
		return myDensity;
	}

	public float getEyeY() {
		return myEyeY;
	}

	public float getFocalLength() {
		return myFocalLength;
	}
	
	public float getFrontZ() {
		return myFrontZ;
	}
	
	public float getWaveIdentityScale() {
		return myWaveIdentityScale;
	}
	
	public boolean isEnabled() {
		return myIsEnabled;
	}
	
	/**
	 * Disabling first drops the buffers and vertices; the scheduled task is then cancelled,
	 * disposed and released.
	 */
	@Override
	protected void doDispose() {
		play = false;
		setEnabled(false);
		myVertices = null;
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}
	
	@Override
	public void doInit() {
		myIsInitialized = true;
		createProgramAndUpload();
		invalidateAll();
	}

	@Override
	public void doRender(float[] matrix) {
		if (myVertexBuffer == null || myIndexBuffer == null) return;

		if (!bindBaseTexture(myTexture, 2, 0)) return;
        if (myVertexBuffer == null || myIndexBuffer == null) {
            DebugLog.logSevere("unexpected myVertexBuffer or myIndexBuffer is null");
            return;
        }

        if (!myIsInitialized) {
            DebugLog.logSevere("WaveSheet is not initialized, this.hashCode=" + hashCode());
            return;
        }

	    // Attach and use the shader program
		GLES20.glUseProgram(myShader);
		// apply matrix that is set outside
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
	    // Enable Blending from source pixel
	    GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

	    // Enable the vertex attribute arrays
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);

	    // Set the vertex attribute data to myVertexBuffer which contains x, y, u, v, start phase and distance scale per vertex.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 6*4, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, 6*4, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false, 6*4, myVertexBuffer.position(4));
		
	    // set uniforms
	    double now = ((double) System.currentTimeMillis())/DebugLog.logScale;
		long timeTicks = (long)now;
		// When not playing, the last time is reused, which freezes the animation at its current
		// frame.
		if (!play) timeTicks = myPrevTime;
		myPrevTime = timeTicks;
		// The remainder stays below 3,600,000, well under 2^24, so it converts to float without
		// losing whole units.
		timeTicks = timeTicks % (1000*3600); // make it default to 1 hour so that we could have it as a float 
		
		float sx = FRAME_WIDTH/myTexture.getWidth();
		GLES20.glUniform1f(myConstantTimeUniform, (float)timeTicks);
		GLES20.glUniform1f(myConstantFrameWidthUniform, sx);
		GLES20.glUniform1f(myConstantFrameCountUniform, (float)FRAME_COUNT);
		GLES20.glUniform1f(myConstantPeriodMsUniform, (float)periodMs);
		GLES20.glUniform1f(myConstantWaveShiftXDiameterUniform, (float)waveShiftXDiameter);
		
		GLES20.glUniform4f(myColorVectorUniform, myColorVector[0], myColorVector[1], myColorVector[2], myColorVector[3]);

	    // Draw
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

	    GLES20.glDisableVertexAttribArray(myVertexPositionId);
	    GLES20.glDisableVertexAttribArray(myTexCoordId);
	    GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
	}
	
	/**
	 * Changes smaller than 0.1 from the current scale are ignored: from 1.0, a value of 1.05 is
	 * dropped while 1.2 triggers a resize. Only sizes are recomputed, so positions and phases are
	 * kept.
	 */
	public void setAmplitude(float value) {
		if (myAmplitude == value) return;
		if (Math.abs(myAmplitudeScale - value) < 0.1f) return;
		myAmplitude = value;
		myAmplitudeScale = value;
		myIsVertexCoordinatesInvalid = true;
		myValidateAction.resume();
	}
	
	public void setBackWidth(float value) {
		if (myBackWidth == value) return;
		myBackWidth = value;
		invalidateAll();
	}
	
	public void setBackZ(float value) {
		if (myBackZ == value) return;
		myBackZ = value;
		invalidateAll();
	}

	/**
	 * Differences below 0.00001 count as no change; any other density change re-randomizes all
	 * quads.
	 */
	public void setDensity(float value) {
		if (myDensity == value) return;
		if (Math.abs(myDensity - value) < 0.00001) return;
		myDensity = value;
		invalidateAll();
	}
	
	/**
	 * Disabling releases the geometry at once; enabling schedules a full rebuild, since nothing
	 * was kept.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (!value) {
			if (myVertexBuffer != null) myVertexBuffer = null;
			if (myIndexBuffer != null) myIndexBuffer = null;
			myVertices = null;
		} else {
			invalidateAll();
		}
	}

	public void setEyeY(float value) {
		if (myEyeY == value) return;
		myEyeY = value;
		invalidateAll();
	}
	
	public void setFocalLength(float value) {
		if (myFocalLength == value) return;
		myFocalLength = value;
		invalidateAll();
	}

	public void setFrontScreenWidth(float value) {
		if (myFrontScreenWidth == value) return;
		myFrontScreenWidth = value;
		invalidateAll();
	}
	
	public void setFrontZ(float value) {
		if (myFrontZ == value) return;
		myFrontZ = value;
		invalidateAll();
	}
	
	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		if (value) invalidateAll();
	}
	
	public void setWaveIdentityScale(float value) {
		if (myWaveIdentityScale == value) return;
		myWaveIdentityScale = value;
		invalidateAll();
	}
}
