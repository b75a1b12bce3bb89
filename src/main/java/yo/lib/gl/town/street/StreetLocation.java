/*
 * Describes a point on a road that a walker can target, such as a gate or entrance, found by id.
 * Its position along the road comes from the anchor or x on a street, and from z otherwise.
 */
package yo.lib.gl.town.street;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;

public class StreetLocation {
	public String id = null;
	public Road road = null;
	public StreetLane lane = null;
	/**
	 * ID_START, ID_END, or -1 when the position is given by x
	 */
	public int anchor = -1;
	public static final int ID_START = 1;
	public static final int ID_END = 2;
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public int direction = 0;
	public Boolean bigThreat = Boolean.FALSE;

	/**
	 * Sets only id and x, so resolvePosition gives z (NaN) until road is set to a Street.
	 */
	public static StreetLocation poi(String id, float x) {
		StreetLocation result = new StreetLocation();
		result.id = id;
		result.x = x;
		return result;
	}
	public void release() {
	}

	public void reserve() {
	}

	/**
	 * On a street, ID_START and ID_END resolve to the road's x1 or x2 and any other anchor
	 * resolves to x. Any other road, including null, yields z.
	 */
	public float resolvePosition() {
		if (road instanceof Street) {
			if (anchor == ID_START) {
				return road.x1;
			} else if (anchor == ID_END) {
				return road.x2;
			} else {
				return x;
			}
		} else {
			return z;
		}
	}

	@Override
	public String toString() {
		// Yields an empty string when road is neither a Street nor an Avenue.
		String result = "";
		if (road instanceof Street) {
			String roadName = "street, id=" + road.id;
			result = roadName + ", x=" + x + ", anchor=" + anchor + ", direction=" + direction;
		} else if (road instanceof Avenue) {
			String roadName = "avenue, id=" + road.id;
			result = roadName + ", z=" + z + ", anchor=" + anchor + ", direction=" + direction;
		}

		return result;
	}

	public Script createEnterScript(Man man) {
		return null;
	}
}
