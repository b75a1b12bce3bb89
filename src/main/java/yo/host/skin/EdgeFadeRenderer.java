/*
 * Draws a width-by-height rectangle as two indexed triangles filled with a solid color whose alpha
 * fades vertically; direction chooses which way the fade runs. setDirection must be called before
 * doInit. doInit checks the direction and bakes it into the fragment shader as a define, then
 * compiles and links the program, fills the vertex and index buffers and looks up the shader
 * locations. setSize rebuilds the vertices on a change, and doRender draws using the current stage
 * height. Both buffers are created lazily on first use, so setSize may run before or after doInit.
 */
package yo.host.skin;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import app.core.DebugLog;
import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;

import rs.lib.mp.display.Stage;

public final class EdgeFadeRenderer extends GlDisplayObject {
   public static final EdgeFadeRenderer.Companion COMPANION = new EdgeFadeRenderer.Companion((DefaultConstructorMarker)null);
   private int uColorLocation;
   private int aPositionLocation;
   private int uDataLocation;
   /**
    * Built in doInit from direction; null until then.
    */
   private String fragmentSource;
   private int program;
   // 3 or 4, baked into the fragment shader as DIRECTION
   private int direction = 4;
   private int height = 200;
   private int width = 200;
   private final float[] vertexArray = new float[8];
   private final short[] indexArray = new short[6];
   private int uMatrixLocation;
   /**
    * Lazy, so each direct buffer is allocated on first access, whether that comes from setSize or
    * from doInit.
    */
   private final Lazy<FloatBuffer> vertexBuffer = LazyKt.lazy(new VertexBufferFactory());
   private final Lazy<ShortBuffer> indexBuffer = LazyKt.lazy(new IndexBufferFactory());

   private final FloatBuffer getVertexBuffer() {
      return this.vertexBuffer.getValue();
   }

   private final ShortBuffer getIndexBuffer() {
      return this.indexBuffer.getValue();
   }

   private final void createProgramAndUpload() {
      int vertexShaderHandle = ShaderCompiler.compileShader("attribute vec2 aVertexPosition;uniform vec4 uData;uniform mat4 uMVMatrix;void main(void) {    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);}", GLES20.GL_VERTEX_SHADER);
      // fragmentSource is only set in doInit, so this runs from there after the source is built.
      int fragmentShaderHandle = ShaderCompiler.compileShader(this.fragmentSource, GLES20.GL_FRAGMENT_SHADER);
      int error = GLES20.glGetError();
      if (error != 0) {
         DebugLog.logSevere("Error: " + GLES20.glGetString(error));
      }

      this.program = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.program, vertexShaderHandle);
      GLES20.glAttachShader(this.program, fragmentShaderHandle);
      GLES20.glLinkProgram(this.program);
   }

   private final void updateVertices() {
      this.vertexArray[0] = 0.0F;
      this.vertexArray[1] = 0.0F;
      this.vertexArray[2] = (float)this.width;
      this.vertexArray[3] = 0.0F;
      this.vertexArray[4] = (float)this.width;
      this.vertexArray[5] = (float)this.height;
      this.vertexArray[6] = 0.0F;
      this.vertexArray[7] = (float)this.height;
      // put writes the 8 corner floats at the current position; the rewind below keeps that
      // position at 0, so each update overwrites the same slots.
      this.getVertexBuffer().put(this.vertexArray);
      this.getVertexBuffer().position(0);
   }

   @Override
   public void doInit() {
      // Only 3 and 4 have branches in the shader's #if chain, where t is declared, so any other
      // value is rejected before compiling.
      if (this.direction != 3 && this.direction != 4) {
         throw new IllegalStateException("Unexpected direction = " + this.direction);
      } else {
         // For direction 4, t is 0 at window y uData.y and 1 one height below, so alpha falls from
         // 0.34 to 0. Direction 3 uses 1 - t, giving alpha 0 at uData.y and 0.34 one height below.
         // At t 0.5, alpha is 1 - (0.66 + 0.34 * 0.7) = 0.102.
         this.fragmentSource = "  #define DIRECTION " + this.direction + "\n" + "precision mediump float;" + "uniform vec4 uData;" + "uniform vec4 uColor;" + "void main(void) {\n" + "      #if DIRECTION == 4\n" + "float t = (uData.y - gl_FragCoord.y) / uData.z;\n" + "      #elif DIRECTION == 3\n" + "float t = 1.0 - (uData.y - gl_FragCoord.y) / uData.z;\n" + "      #endif\n" + "float alpha = 1.0 - (0.66 + 0.34 * (-0.8 * t * t + 1.8 * t));" + "gl_FragColor = vec4(uColor.r, uColor.g, uColor.b, alpha);" + "}";
         this.createProgramAndUpload();
         // Fills the vertices unconditionally, which covers the default 200x200 size that setSize
         // would skip.
         this.updateVertices();
         this.indexArray[0] = 0;
         this.indexArray[1] = 1;
         this.indexArray[2] = 2;
         this.indexArray[3] = 0;
         this.indexArray[4] = 2;
         this.indexArray[5] = 3;
         // After put the position is 6; doRender rewinds it before drawing.
         this.getIndexBuffer().position(0);
         this.getIndexBuffer().put(this.indexArray);
         // Queried only after the program above is linked, since locations come from a linked
         // program.
         this.uMatrixLocation = GLES20.glGetUniformLocation(this.program, "uMVMatrix");
         this.aPositionLocation = GLES20.glGetAttribLocation(this.program, "aVertexPosition");
         this.uColorLocation = GLES20.glGetUniformLocation(this.program, "uColor");
         this.uDataLocation = GLES20.glGetUniformLocation(this.program, "uData");
      }
   }

   @Override
   public void doRender(float[] transform) {
      GLES20.glUseProgram(this.program);
      GLES20.glUniformMatrix4fv(this.uMatrixLocation, 1, false, transform, 0);
      GLES20.glEnable(3042);
      GLES20.glBlendFunc(770, 771);
      GLES20.glEnableVertexAttribArray(this.aPositionLocation);
      // Two floats per vertex with an 8-byte stride, starting at the buffer's first float.
      GLES20.glVertexAttribPointer(this.aPositionLocation, 2, 5126, false, 8, this.getVertexBuffer().position(0));
      float[] ca = this.requestColorTransform();
      // Entries 4 to 6 of the color transform supply red, green and blue.
      GLES20.glUniform4f(this.uColorLocation, ca[4], ca[5], ca[6], this.getAlpha());
      Stage stage = this.getStage();
      // The stage height is needed for the y flip below, so rendering without a stage throws.
      if (stage == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         float[] t = this.getWorldTransform();
         // Flip to GL window coordinates, where y grows upwards
         float invert = stage.getHeight() - t[5];
         // The fragment shader divides by uData.z and measures from uData.y. For example, stage
         // height 800 and t[5] of 100 give uData.y 700.
         GLES20.glUniform4f(this.uDataLocation, t[2], invert, (float)this.height, 0.0F);
         this.getIndexBuffer().position(0);
         // Draws the six indices as two triangles.
         GLES20.glDrawElements(4, this.getIndexBuffer().capacity(), 5123, this.getIndexBuffer());
         GLES20.glDisableVertexAttribArray(this.aPositionLocation);
      }
   }

   public final void setDirection(int direction) {
      // Read only by doInit; changing it afterwards does not recompile the shader.
      this.direction = direction;
   }

   public final void setSize(int width, int height) {
      // Vertices are rebuilt only on a real change. Because the defaults are 200x200,
      // setSize(200,200) leaves filling the vertex array to doInit.
      if (this.width != width || this.height != height) {
         this.width = width;
         this.height = height;
         this.updateVertices();
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   final class VertexBufferFactory extends Lambda<FloatBuffer> implements Function0<FloatBuffer> {
      VertexBufferFactory() {
         super(0);
      }

      @Override
      public final FloatBuffer invoke() {
         // 8 floats * 4 bytes = 32 bytes of native-order direct memory.
         return ByteBuffer.allocateDirect(EdgeFadeRenderer.this.vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      }
   }

   final class IndexBufferFactory extends Lambda<ShortBuffer> implements Function0<ShortBuffer> {
      IndexBufferFactory() {
         super(0);
      }

      @Override
      public final ShortBuffer invoke() {
         // 6 shorts * 2 bytes = 12 bytes of native-order direct memory.
         return ByteBuffer.allocateDirect(EdgeFadeRenderer.this.indexArray.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
      }
   }
}
