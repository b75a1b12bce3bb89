/*
 * Draws a width-by-height rectangle as two indexed triangles. Its fill is a solid color whose
 * alpha fades along the vertical axis. doInit compiles and links the shader program, fills the
 * six-entry index buffer and looks up the attribute and uniform locations. setSize builds the
 * four-corner vertex buffer, and doRender binds all of these each frame. doInit must run before
 * doRender. Nothing is drawn until setSize has been called with a size that differs from the
 * current one.
 */
package yo.host.skin;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import app.core.DebugLog;
import app.gl.GlDisplayObject;
import app.gl.ShaderCompiler;

public class BasicFadeRenderer extends GlDisplayObject {
   public int height = 200;
   private int uColorLocation;
   private int aPositionLocation;
   private int uDataLocation;
   public int width = 200;
   private float[] vertexArray = new float[8];
   private FloatBuffer vertexBuffer;
   private ShortBuffer indexBuffer;
   private short[] indexArray = new short[6];
   private int program;
   private int uMatrixLocation;

   private void createProgramAndUpload() {
      int vertexShaderHandle = ShaderCompiler.compileShader("attribute vec2 aVertexPosition;uniform vec4 uData;uniform mat4 uMVMatrix;void main(void) {    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);}", GLES20.GL_VERTEX_SHADER);
      // ty is 0 where gl_FragCoord.y equals uData.y and 1 at uData.y minus uData.z. Alpha is 0.34
      // at ty 0 and 0 at ty 1. At ty 0.5 it is 1 - (0.66 + 0.34 * 0.7) = 0.102.
      String fragmentShaderSource = "precision mediump float;uniform vec4 uData;uniform vec4 uColor;void main(void) {float ty = (uData.y - gl_FragCoord.y) / uData.z;float alpha = 1.0 - (0.66 + 0.34 * (-0.8 * ty * ty + 1.8 * ty));gl_FragColor = vec4(uColor.r, uColor.g, uColor.b, alpha);}";
      int fragmentShaderHandle = ShaderCompiler.compileShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
      int error = GLES20.glGetError();
      if(error != 0) {
         DebugLog.logSevere("Error: " + GLES20.glGetString(error));
      }

      this.program = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.program, vertexShaderHandle);
      GLES20.glAttachShader(this.program, fragmentShaderHandle);
      GLES20.glLinkProgram(this.program);
   }

   private void updateVertices() {
      // The corners go (0,0), (w,0), (w,h), (0,h), matching the index triangles 0-1-2 and 0-2-3
      // set in doInit.
      this.vertexArray[0] = 0.0F;
      this.vertexArray[1] = 0.0F;
      this.vertexArray[2] = (float)this.width;
      this.vertexArray[3] = 0.0F;
      this.vertexArray[4] = (float)this.width;
      this.vertexArray[5] = (float)this.height;
      this.vertexArray[6] = 0.0F;
      this.vertexArray[7] = (float)this.height;
      ByteOrder byteOrder = ByteOrder.nativeOrder();
      // The direct buffer is allocated once, 8 floats * 4 bytes = 32 bytes, in native byte order;
      // later calls overwrite it in place.
      if(this.vertexBuffer == null) {
         this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexArray.length * 4).order(byteOrder).asFloatBuffer();
      }

      this.vertexBuffer.put(this.vertexArray);
      // Rewinding after put lets GL read from the first float, and lets the next update overwrite
      // from the start instead of running past the end.
      this.vertexBuffer.position(0);
   }

   @Override
   public void doInit() {
      this.createProgramAndUpload();
      this.indexArray[0] = 0;
      this.indexArray[1] = 1;
      this.indexArray[2] = 2;
      this.indexArray[3] = 0;
      this.indexArray[4] = 2;
      this.indexArray[5] = 3;
      ByteOrder byteOrder = ByteOrder.nativeOrder();
      this.indexBuffer = ByteBuffer.allocateDirect(this.indexArray.length * 2).order(byteOrder).asShortBuffer();
      this.indexBuffer.position(0);
      // put leaves the position at 6; doRender rewinds it before each draw.
      this.indexBuffer.put(this.indexArray);
      // Locations are queried only after createProgramAndUpload has linked the program.
      this.uMatrixLocation = GLES20.glGetUniformLocation(this.program, "uMVMatrix");
      this.aPositionLocation = GLES20.glGetAttribLocation(this.program, "aVertexPosition");
      this.uColorLocation = GLES20.glGetUniformLocation(this.program, "uColor");
      this.uDataLocation = GLES20.glGetUniformLocation(this.program, "uData");
   }

   @Override
   public void doRender(float[] transformMatrix) {
      // Nothing to draw until setSize() has built the vertices
      if(this.vertexBuffer == null) {
         return;
      }

      GLES20.glUseProgram(this.program);
      GLES20.glUniformMatrix4fv(this.uMatrixLocation, 1, false, transformMatrix, 0);
      GLES20.glEnable(3042);
      GLES20.glBlendFunc(770, 771);
      GLES20.glEnableVertexAttribArray(this.aPositionLocation);
      // Two floats per vertex with an 8-byte stride, read from the start of the vertex buffer.
      GLES20.glVertexAttribPointer(this.aPositionLocation, 2, 5126, false, 8, this.vertexBuffer.position(0));
      float[] ca = this.requestColorTransform();
      // Entries 4 to 6 of the color transform supply the red, green and blue passed to the shader.
      GLES20.glUniform4f(this.uColorLocation, ca[4], ca[5], ca[6], this.getAlpha());
      float[] t = this.getWorldTransform();
      // uData carries t[2], the stage height minus t[5], and the rectangle height. For a stage 800
      // high and t[5] of 100, uData.y is 700.
      float invert = this.getStage().getHeight() - t[5];
      GLES20.glUniform4f(this.uDataLocation, t[2], invert, (float)this.height, 0.0F);
      this.indexBuffer.position(0);
      // Draws all six indices, the two triangles, from the start of the index buffer.
      GLES20.glDrawElements(4, this.indexBuffer.capacity(), 5123, this.indexBuffer);
      GLES20.glDisableVertexAttribArray(this.aPositionLocation);
   }

   public void setSize(int w, int h) {
      // With the 200x200 defaults, setSize(200,200) never builds the vertex buffer, so doRender
      // keeps returning early.
      if(this.width != w || this.height != h) {
         this.width = w;
         this.height = h;
         this.updateVertices();
      }

   }
}
