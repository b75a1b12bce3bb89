package yo.lib.gl.town.street;

/**
 * A road across the view, walked in profile from x1 to x2; its depth is a band from z2 (far) to
 * z1 (near).
 */
public class Street extends Road {
	public Street(float x1, float x2, float z) {
		this(x1, x2, z, z);
	}

	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, Math.max(z1, z2), Math.min(z1, z2));
	}
}
