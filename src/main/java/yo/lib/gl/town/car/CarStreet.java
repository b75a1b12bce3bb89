package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;

/**
 * A street with car lanes; men do not walk on it.
 */
public class CarStreet extends Street {
	public StreetLane[] lanes;

	public CarStreet(float x1, float x2, float z1, float z2, StreetLane[] lanes) {
		super(x1, x2, z1, z2);
		this.lanes = lanes;
	}
}
