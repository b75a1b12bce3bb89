/*
 * The returned drag grows with the square of speed and keeps the sign of v.
 */
package rs.lib.gl.physics;

public class QuadraticDrag {

	public static float computeDrag(float v, float dragK) {
		return dragK * v * Math.abs(v);
	}

}
