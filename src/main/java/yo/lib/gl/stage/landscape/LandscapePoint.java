package yo.lib.gl.stage.landscape;

/**
 * A point of the landscape in vector units: x across the screen, z the depth (ground y).
 */
public class LandscapePoint {
	public float x;
	public float z;

	public LandscapePoint(float x, float z) {
		this.x = x;
		this.z = z;
	}

	public static LandscapePoint xz(float x, float z) {
		return new LandscapePoint(x, z);
	}
}
