package yo.lib.gl.town.street;

import java.util.List;

/**
 * One lane of a car street: the direction of its traffic (1 to the left, 2 to the right) and its
 * depth band, z1..z2.
 */
public class StreetLane {
	public int direction;
	public float z1;
	public float z2;
	public Street street;
	public List<StreetLocation> pois;

	public StreetLane(int direction, float z) {
		this(direction, z, z);
	}

	public StreetLane(int direction, float z1, float z2) {
		this.direction = direction;
		this.z1 = z1;
		this.z2 = z2;
	}
}
