package yo.lib.gl.town.street;

/**
 * A road going into the depth, from the near end (x1 at z1) to the far end (x2 at z2), width1
 * wide at the near end and width2 at the far one. Walkers keep to their right-hand side.
 */
public class Avenue extends Road {
	public float width1;
	public float width2;

	public Avenue(float x1, float x2, float width1, float width2, float z1, float z2) {
		super(x1, x2, z1, z2);
		this.width1 = width1;
		this.width2 = width2;
	}

	private float ratioForZ(float z) {
		if (z1 == z2) return 0;
		return (z - z1) / (z2 - z1);
	}

	/**
	 * The middle of the avenue at depth z.
	 */
	public float getXForZ(float z) {
		return x1 + (x2 - x1) * ratioForZ(z);
	}

	public float getWidthForZ(float z) {
		return width1 + (width2 - width1) * ratioForZ(z);
	}

	/**
	 * Where a walker going in direction (3 into the depth, 4 out of it) walks at depth z: a quarter
	 * of the width off the middle, on the walker's right.
	 */
	public float getXForZ(float z, int direction) {
		float x = getXForZ(z);
		float offset = getWidthForZ(z) / 4;
		if (direction == 3) return x + offset;
		if (direction == 4) return x - offset;
		return x;
	}
}
